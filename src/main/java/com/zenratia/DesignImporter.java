/*
 * Asks the user to confirm a design link, then writes the link's query values into the current
 * theme's design preferences and restarts the activity. doImportDesign first picks the theme name
 * from the URL host, or from the theme parameter for one URL prefix. It stores that name and
 * reloads TPConfig, and only then reads TPConfig.theme, so every design key gets the index of the
 * theme just selected. Colours go through putDesignColorFromParam, so absent or malformed values
 * leave stored settings unchanged.
 */
package com.zenratia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;

// デザイン設定URLを読み込んで現在のテーマに適用する
public class DesignImporter {

    public Activity mActivity;

    public DesignImporter(Activity activity) {
        mActivity = activity;
    }

    /**
     * Only one builder is created, chosen by MyAlertDialog.useFrameworkDialog, and every later
     * step branches on which one is non-null. OK starts the import with the captured URL; cancel
     * has no listener and only closes the dialog.
     */
    public void showImportDesignConfirm(final String finalUrl) {
        MyLog.debug("showImportDesignConfirm: url[" + finalUrl + "]");

        Activity activity = mActivity;
        AlertDialog.Builder dialogBuilder = null;
        androidx.appcompat.app.AlertDialog.Builder oldBuilder = null;
        if (MyAlertDialog.useFrameworkDialog) {
            dialogBuilder = new AlertDialog.Builder(activity);
        } else {
            oldBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        }

        if (dialogBuilder != null) {
            dialogBuilder.setMessage(R.string.import_confirm_message);
        } else {
            oldBuilder.setMessage(R.string.import_confirm_message);
        }

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                doImportDesign(finalUrl);
            }
        };
        if (dialogBuilder != null) {
            dialogBuilder.setPositiveButton(R.string.common_ok, okListener);
        } else {
            oldBuilder.setPositiveButton(R.string.common_ok, okListener);
        }

        if (dialogBuilder != null) {
            dialogBuilder.setNegativeButton(R.string.common_cancel, null);
        } else {
            oldBuilder.setNegativeButton(R.string.common_cancel, null);
        }

        if (dialogBuilder != null) {
            dialogBuilder.show();
        } else {
            oldBuilder.create().show();
        }
    }

    @SuppressLint("CommitPrefEdits")
    public void doImportDesign(String url) {

        Uri uri = Uri.parse(url);
        String theme = uri.getHost();

        // 簡易的な parseUrlQuery
        Map<String, String> kvMap = new HashMap<>();
        // The text after '?' captured by this pattern, or "" when there is none, is split on '&'
        // and each piece at its first '=': "bg=ffffff&g=1a" gives bg→ffffff and g→1a. Pieces
        // without '=' are dropped, a repeated key keeps its last value, and nothing is
        // percent-decoded.
        String paramString = StringUtil.extractFirstGroup("\\?(.*)$", url, "");
        if (paramString.length() > 0) {
            String[] params = paramString.split("&");
            for (String param : params) {
                int index = param.indexOf('=');
                if (index >= 0 && param.length() >= index + 1) {
                    kvMap.put(param.substring(0, index), param.substring(index + 1));
                }
            }
        }

        MyLog.debugDetail("doImportDesign[" + theme + "][" + url + "]");
        for (String key : kvMap.keySet()) {
            MyLog.debugDetail(" [" + key + "=" + kvMap.get(key) + "]");
        }

        // このURL形式ではテーマ名を theme パラメータから取得する
        if (url.startsWith("http://app-home.example/d/")) {
            // This is null when the parameter is missing; then no theme entry matches and the
            // import applies to the theme already active.
            theme = kvMap.get("theme");
        }

        Activity activity = mActivity;

        // テーマを変更する
        for (String entry : C.PREF_THEME_ENTRIES) {
            if (entry.equals(theme)) {
                SharedPreferences pref = TPConfig.getSharedPreferences(activity);
                SharedPreferences.Editor editor = pref.edit();

                editor.putString("Theme", theme);

                // commit writes synchronously, so TPConfig.load below sees the new theme and
                // updates TPConfig.theme before it is read.
                editor.commit();

                // デザインやテーマを再読み込み
                TPConfig.load(activity);

                break;
            }
        }

        // ここからインポート処理
        int themeIdx = TPConfig.theme;

        SharedPreferences pref = TPConfig.getSharedPreferences(activity);
        SharedPreferences.Editor editor = pref.edit();

        {
            String cbg = kvMap.get("bg");
            // An absent bg changes nothing here. "0" turns the custom background off and keeps the
            // stored colours. Any other value turns it on even if it is not a valid colour, in
            // which case only the colour write is skipped. mentionbg and rtbg are applied only in
            // this last case.
            if (cbg == null) {
                // 何もしない
            } else if (cbg.equals("0")) {
                editor.putBoolean("customBg" + themeIdx, false);
            } else {
                editor.putBoolean("customBg" + themeIdx, true);

                // 背景色
                putDesignColorFromParam(editor, cbg, "bgColor" + themeIdx);

                // 背景色 自分宛てのツイート
                putDesignColorFromParam(editor, kvMap.get("mentionbg"), "bgMentionColor" + themeIdx);

                // 背景色 RTしたツイート
                putDesignColorFromParam(editor, kvMap.get("rtbg"), "bgRtColor" + themeIdx);
            }
        }

        {
            // グラデーションの差分レベル
            String gradParam = kvMap.get("g");
            // "g" wins whenever the key is present; an empty "g=" then fails to parse and the
            // stored level is removed.
            if (!kvMap.containsKey("g")) {
                gradParam = kvMap.get("grad");
            }
            if (gradParam == null) {
                editor.remove("bgGradDiffLevel" + themeIdx);

            } else {
                // The value is hex and may carry a sign: "ff" gives 255 and "-1a" gives -26. A
                // non-hex value is treated like an out-of-range one.
                int level;
                try {
                    level = Integer.parseInt(gradParam, 16);
                } catch (NumberFormatException e) {
                    level = Integer.MAX_VALUE;
                }
                // Example: "ff" is 255 and is stored; "100" is 256, out of range, so the default
                // applies.
                if (-255 <= level && level <= 255) {
                    editor.putInt("bgGradDiffLevel" + themeIdx, level);
                } else {
                    // 範囲外のときはデフォルト値を使う
                    editor.remove("bgGradDiffLevel" + themeIdx);
                }
            }
        }

        // ユーザー名の文字色
        {
            // The long name is written first and the short one after, so when both are valid the
            // short one wins: title=ff0000&t=00ff00 stores "#00ff00".
            putDesignColorFromParam(editor, kvMap.get("title"), "titleTextColor" + themeIdx);
            // 簡略版にも対応
            putDesignColorFromParam(editor, kvMap.get("t"), "titleTextColor" + themeIdx);
        }

        // 日付の文字色
        {
            putDesignColorFromParam(editor, kvMap.get("date"), "dateTextColor" + themeIdx);
            // 簡略版にも対応
            putDesignColorFromParam(editor, kvMap.get("d"), "dateTextColor" + themeIdx);
        }

        // 本文の文字色
        {
            putDesignColorFromParam(editor, kvMap.get("body"), "bodyTextColor" + themeIdx);
            // 簡略版にも対応
            putDesignColorFromParam(editor, kvMap.get("b"), "bodyTextColor" + themeIdx);
        }

        // @返信の文字色
        {
            // Of mention, reply and r, the last valid one is kept.
            putDesignColorFromParam(editor, kvMap.get("mention"), "mentionTextColor" + themeIdx);
            // 簡略版にも対応
            putDesignColorFromParam(editor, kvMap.get("reply"), "mentionTextColor" + themeIdx);
            // 簡略版にも対応
            putDesignColorFromParam(editor, kvMap.get("r"), "mentionTextColor" + themeIdx);
        }

        // 自分のツイートの文字色
        {
            putDesignColorFromParam(editor, kvMap.get("mytweet"), "mytweetTextColor" + themeIdx);
            // 簡略版にも対応
            putDesignColorFromParam(editor, kvMap.get("my"), "mytweetTextColor" + themeIdx);
            putDesignColorFromParam(editor, kvMap.get("m"), "mytweetTextColor" + themeIdx);
        }

        // 既読の本文の文字色
        {
            putDesignColorFromParam(editor, kvMap.get("read"), "readTextColor" + themeIdx);
            // 簡略版にも対応
            putDesignColorFromParam(editor, kvMap.get("re"), "readTextColor" + themeIdx);
        }

        // リンクの文字色
        {
            putDesignColorFromParam(editor, kvMap.get("url"), "urlColor" + themeIdx);
            // 簡略版にも対応
            putDesignColorFromParam(editor, kvMap.get("u"), "urlColor" + themeIdx);
        }

        {
            // タブの背景色
            putDesignColorFromParam(editor, kvMap.get("tab"), "tabColor" + themeIdx);
        }
        {
            // アクションバーの背景色
            putDesignColorFromParam(editor, kvMap.get("actionbar"), "actionBarColor" + themeIdx);
        }

        {
            // Statusbarの背景色
            putDesignColorFromParam(editor, kvMap.get("statusbar"), "statusBarColor" + themeIdx);

            // 設定の反映のため再起動
            editor.commit();
            // The synchronous commit above finishes before the same activity class is started anew
            // and this instance is finished, so the restarted screen reads the imported design.
            Intent intent = new Intent();
            Activity self = activity;
            intent.setClass(activity, self.getClass());
            mActivity.startActivity(intent);
            mActivity.finish();
        }
    }

    /**
     * Nothing is written when decoding fails, so several parameter spellings can share one key
     * without an invalid one erasing a valid one.
     */
    private void putDesignColorFromParam(SharedPreferences.Editor editor, String param, String prefKey) {

        String colorNumber = decodeDesignColorNumber(param);
        if (colorNumber != null) {
            editor.putString(prefKey, colorNumber);
        }
    }

    private String decodeDesignColorNumber(String s) {

        if (s == null) return null;

        // Only six lowercase hex digits are accepted, and they are prefixed with '#': "1a2b3c"
        // gives "#1a2b3c", while "1A2B3C", "#1a2b3c" or eight digits give null.
        if (s.matches("^[0-9a-f]{6}$")) {
            return "#" + s;
        }

        return null;
    }
}
