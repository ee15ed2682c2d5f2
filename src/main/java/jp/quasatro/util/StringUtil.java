/*
 * Static helpers turn HTML into plain text, URL-encode strings, make 32-character MD5 hex keys and
 * file-safe names from URLs, and pull the first regex group out of text. An ad-config call is
 * forwarded to AdUtilCommon. The permission flow has three steps. A public entry point reads
 * whether a rationale should be shown. startPermissionRequest then runs the guarded action, hands
 * a PermissionRequest to the rationale callback, or launches the request. launchPermissionRequest
 * registers a one-shot launcher whose result calls one of the granted, denied or never-ask-again
 * callbacks. The only shared state is a counter that keeps registry keys unique.
 */
package jp.quasatro.util;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.text.Html;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quasatro.util.adutil.AdUtilCommon;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * 文字列の変換・抽出と、権限リクエストのヘルパー
 */
public class StringUtil {

    // ----------------------------------------------------------------------
    // HTML
    // ----------------------------------------------------------------------

    /**
     * HTML をタグなしのテキストにする (前後の空白は除去)
     */
    @SuppressWarnings("deprecation")
    public static String toPlainText(String html) {
        // A null input is returned as null instead of reaching Html.fromHtml.
        if (html == null) {
            return null;
        }
        final CharSequence text;
        // FROM_HTML_MODE_LEGACY exists only from API 24 (N); older devices use the one-argument
        // form, which newer APIs mark deprecated, hence the suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            text = Html.fromHtml(html);
        }
        // trim removes whitespace and line breaks that the conversion leaves at the start or end
        // of the text.
        return text.toString().trim();
    }

    public static String htmlToPlainText(String html) {
        return toPlainText(html);
    }

    // ----------------------------------------------------------------------
    // encode / digest
    // ----------------------------------------------------------------------

    /**
     * UTF-8 で URL エンコードする
     */
    public static String urlEncode(String s) {
        try {
            // URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c", with a space turned
            // into "+" rather than "%20".
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 は常にある
            throw new IllegalStateException(e);
        }
    }

    /**
     * MD5 の16進文字列 (小文字32桁)
     */
    public static String toHexDigest(String s) {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            final byte[] digest = md.digest(s.getBytes("UTF-8"));
            // MD5 gives 16 bytes, so the result is always 32 characters, and Character.forDigit
            // uses lowercase letters.
            final StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The & 0xf after the shift removes the sign bits of negative bytes. Byte 0xAB
                // (-85) >> 4 is -6, and -6 & 0xf is 10, giving 'a'. The next line takes 0xB,
                // giving 'b'.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * URL からキャッシュファイル名に使えるキー (URL の16進ダイジェスト) を作る
     */
    public static String toCacheFileKey(String url) {
        // Equal URLs always give the same key, and the key holds only 0-9 and a-f, so it can be
        // used directly as a file name.
        return toHexDigest(url);
    }

    /**
     * URL の英数字と "._-" 以外を "_" に置き換えてファイル名にする
     */
    public static String toFileName(String url) {
        return url.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    // ----------------------------------------------------------------------
    // regex
    // ----------------------------------------------------------------------

    /**
     * regex が input にマッチすれば最初のグループを、しなければ defaultValue を返す
     */
    public static String findFirstGroup(String regex, String input, String defaultValue) {
        // A null input returns defaultValue without compiling the pattern.
        if (input == null) {
            return defaultValue;
        }
        // The pattern is compiled on every call, and DOTALL lets "." match line breaks, so a group
        // can span several lines of input.
        final Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(input);
        // find looks anywhere in the input and only the first match counts. The groupCount check
        // keeps a regex with no group from throwing in group(1). Example: "id=(\\d+)" on "x id=42
        // y" returns "42". An optional group that took no part returns null, not defaultValue.
        if (m.find() && m.groupCount() >= 1) {
            return m.group(1);
        }
        return defaultValue;
    }

    public static String extractMatch(String regex, String input, String defaultValue) {
        return findFirstGroup(regex, input, defaultValue);
    }

    public static String extractFirstGroup(String regex, String input, String defaultValue) {
        return findFirstGroup(regex, input, defaultValue);
    }

    // ----------------------------------------------------------------------
    // ad config
    // ----------------------------------------------------------------------

    public static void downloadAdConfig(Activity activity, Handler handler, String url) {
        // Only forwards; the expiry check and the delayed, focus-dependent start happen in
        // AdUtilCommon.
        AdUtilCommon.downloadAdConfig(activity, handler, url);
    }

    // ----------------------------------------------------------------------
    // permissions
    // ----------------------------------------------------------------------

    private static final AtomicInteger sRequestKey = new AtomicInteger(0);

    /**
     * 権限があれば requiresPermission を実行し、なければリクエストを開始する。
     * 説明が必要なら onShowRationale に PermissionRequest を渡し、proceed() で再リクエスト、cancel() で onDenied。
     * 結果が拒否なら onDenied、「今後表示しない」なら onNeverAskAgain を呼ぶ。
     */
    public static void requestPermissionsWithCallbacks(Fragment fragment, String[] permissions,
                                                       Function1<? super PermissionRequest, Unit> onShowRationale,
                                                       Function0<Unit> onDenied,
                                                       Function0<Unit> onNeverAskAgain,
                                                       Function0<Unit> requiresPermission) {
        // requireActivity throws IllegalStateException if the fragment is not attached, and the
        // launcher is later registered on the activity's registry, not the fragment's.
        final FragmentActivity activity = fragment.requireActivity();
        // The rationale flag is read before any request is made, so it reflects earlier answers
        // from the user.
        final boolean rationale = PermissionUtils.shouldShowRequestPermissionRationale(fragment, permissions);
        startPermissionRequest(activity, permissions, rationale, onShowRationale, onDenied, onNeverAskAgain, requiresPermission);
    }

    public static void requestPermissionsWithRationale(Fragment fragment, String[] permissions,
                                                       Function1<? super PermissionRequest, Unit> onShowRationale,
                                                       Function0<Unit> onDenied,
                                                       Function0<Unit> onNeverAskAgain,
                                                       Function0<Unit> requiresPermission) {
        requestPermissionsWithCallbacks(fragment, permissions, onShowRationale, onDenied, onNeverAskAgain, requiresPermission);
    }

    public static void runWithPermissions(FragmentActivity activity, String[] permissions,
                                          Function1<? super PermissionRequest, Unit> onShowRationale,
                                          Function0<Unit> onDenied,
                                          Function0<Unit> onNeverAskAgain,
                                          Function0<Unit> requiresPermission) {
        // Same as the fragment version, but the rationale flag is read from the activity.
        final boolean rationale = PermissionUtils.shouldShowRequestPermissionRationale(activity, permissions);
        startPermissionRequest(activity, permissions, rationale, onShowRationale, onDenied, onNeverAskAgain, requiresPermission);
    }

    private static void startPermissionRequest(final FragmentActivity activity, final String[] permissions,
                                               final boolean rationale,
                                               final Function1<? super PermissionRequest, Unit> onShowRationale,
                                               final Function0<Unit> onDenied,
                                               final Function0<Unit> onNeverAskAgain,
                                               final Function0<Unit> requiresPermission) {
        // When every permission is already held, the action runs at once on the calling thread,
        // with no rationale or system dialog even if rationale is true.
        if (PermissionUtils.hasSelfPermissions(activity, permissions)) {
            requiresPermission.invoke();
            return;
        }

        if (rationale) {
            onShowRationale.invoke(new PermissionRequest() {
                @Override
                public void proceed() {
                    // The rationale UI must call proceed or cancel, since no callback fires until
                    // one of them is called.
                    launchPermissionRequest(activity, permissions, onDenied, onNeverAskAgain, requiresPermission);
                }

                @Override
                public void cancel() {
                    // cancel reports a denial without asking the system, so onNeverAskAgain is
                    // never reached from this path.
                    onDenied.invoke();
                }
            });
        } else {
            // Without a rationale, the request goes straight to the system.
            launchPermissionRequest(activity, permissions, onDenied, onNeverAskAgain, requiresPermission);
        }
    }

    private static void launchPermissionRequest(final FragmentActivity activity, final String[] permissions,
                                                final Function0<Unit> onDenied,
                                                final Function0<Unit> onNeverAskAgain,
                                                final Function0<Unit> requiresPermission) {
        // register with a key and no LifecycleOwner can be called at any time, but the entry stays
        // registered until unregister is called, which the result callback does.
        final ActivityResultRegistry registry = activity.getActivityResultRegistry();
        // The counter makes each key unique, starting at "#1", so overlapping requests never
        // replace each other's registry entry.
        final String key = "jp.quasatro.util.StringUtil.permission#" + sRequestKey.incrementAndGet();

        // 結果を受け取ったら登録を解除する
        final ActivityResultLauncher<?>[] holder = new ActivityResultLauncher<?>[1];
        // The callback needs the launcher to unregister it, but the launcher only exists after
        // register returns, so it reaches the callback through the one-element holder array.
        final ActivityResultLauncher<String[]> launcher = registry.register(key,
                new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        // Unregistering first means each key handles a single result, and the
                        // entry is freed even if a callback below throws.
                        holder[0].unregister();

                        // An empty result map counts as not granted. Any false or null entry also
                        // clears the flag, so {CAMERA=true, RECORD_AUDIO=false} gives false.
                        boolean granted = !result.isEmpty();
                        for (Boolean value : result.values()) {
                            if (value == null || !value) {
                                granted = false;
                            }
                        }

                        if (granted) {
                            requiresPermission.invoke();
                        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, permissions)) {
                            onNeverAskAgain.invoke();
                        } else {
                            onDenied.invoke();
                        }
                    }
                });
        // Assigned before launch, so holder[0] is non-null when the result arrives.
        holder[0] = launcher;
        // Each launch ends in exactly one of requiresPermission, onNeverAskAgain or onDenied.
        launcher.launch(permissions);
    }
}
