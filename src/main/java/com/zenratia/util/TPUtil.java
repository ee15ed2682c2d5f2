/*
 * Static helpers shared by the app's screens: they format relative timestamps, apply the locale
 * and theme from the loaded configuration, open links in other apps, check which packages are
 * installed, and read and write per-account cache files and cached images. Most methods are
 * independent, but several read shared static state, so myInitApplicationConfigForAllView must run
 * TPConfig.load before the locale, font sizes, label colors and typeface are applied from those
 * values. Account cache files written by dumpAccountCacheFile and read by loadAccountCacheFile
 * share one layout, dataDir/files/<account id>/<filename>, where an id of -1 means the stored
 * current account. State touched for the whole process includes the JVM default Locale,
 * AppBase.sTypeface and WebView timers.
 */
package com.zenratia.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.atermenji.android.iconicdroid.IconicFontDrawable;
import com.atermenji.android.iconicdroid.icon.Icon;
import com.google.android.gms.common.util.DeviceProperties;
import com.zenratia.AppBase;
import com.zenratia.FontSize;
import com.zenratia.ImageCache;
import com.zenratia.LabelColor;
import com.zenratia.ZenraTiaBase;
import com.zenratia.R;
import com.zenratia.Stats;
import com.zenratia.TPConfig;
import com.zenratia.ThemeColor;
import com.zenratia.ui.ImageLoadTaskDelegate;
import com.zenratia.ui.fragments.MyFragment;
import com.miderix.mastodon4j.api.entity.Account;
import com.miderix.mastodon4j.api.entity.Status;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.IconAlertDialogUtil;
import jp.quasatro.util.ImageUtil;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;
import jp.quasatro.util.TkUtil;

import lanvatix.products.quickaction.lib.ActionItem;
import lanvatix.products.quickaction.lib.QuickAction;

public class TPUtil {


    /**
     * Builds a content URI for a local path so it can be handed to other apps;
     * FileProvider.getUriForFile throws IllegalArgumentException when the file lies outside the
     * paths configured for that authority.
     */
    public static Uri getUriForFileProvider(Context context, String filePath) {
        File newFile = new File(filePath);
        return FileProvider.getUriForFile(context, "com.zenratia.fileprovider", newFile);
    }

    public static void setTextToClipboard(Activity activity, String text) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
        cm.setText(text);
    }

    /**
     * Accepts a "language_country" code split at the first underscore: "ja_JP" gives language "ja"
     * and country "JP", and "zh_Hant_TW" gives "zh" and "Hant_TW". A null or empty value, or one
     * with no underscore such as "en", falls back to setDefaultLocale.
     */
    public static void applyLocale(Context context, String locale) {
        if (locale == null || locale.length() == 0) {
            MyLog.debug("applyLocale: no locale[" + locale + "]");
            setDefaultLocale(context);
            return;
        }

        int splitterIndex = locale.indexOf('_');
        if (splitterIndex == -1) {
            MyLog.debug("applyLocale: invalid locale[" + locale + "]");
            setDefaultLocale(context);
            return;
        }

        String language = locale.substring(0, splitterIndex);
        String country = locale.substring(splitterIndex + 1);

        MyLog.debug("applyLocale: set locale[" + locale + "], language[" + language + "], country[" + country + "]");
        setLocale(context, new Locale(language, country));
    }

    /**
     * Restores AppBase.sDefaultLocale only when it differs from the current JVM default, so
     * repeated calls with an unchanged default skip the resource update.
     */
    public static void setDefaultLocale(Context context) {
        if (AppBase.sDefaultLocale == null || AppBase.sDefaultLocale.equals(Locale.getDefault()) == false) {
            MyLog.debug("applyLocale: set default locale[" + AppBase.sDefaultLocale + "]");
            setLocale(context, AppBase.sDefaultLocale);
        }
    }

    /**
     * Changes both the JVM default Locale and the resources' configuration, so later getString
     * calls and locale-sensitive formatters pick up the new language; a null locale changes
     * nothing.
     */
    public static void setLocale(Context context, Locale loc) {
        if (loc == null) {
            return;
        }

        Locale.setDefault(loc);

        Configuration config = new Configuration();
        config.locale = loc;

        context.getResources().updateConfiguration(config, null);
    }

    /**
     * Intent for the system screen that shows this app's details; the data URI is "package:"
     * followed by the running package name.
     */
    public static Intent createApplicationDetailsSettingsOpenIntent(Context context) {
        return new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                Uri.parse("package:" + context.getPackageName()));
    }

    /**
     * Parses the string with Mastodon4jUtil and formats it relative to now; if parsing yields
     * null, the original string is returned unchanged.
     */
    public static CharSequence myFormatDateText2(Context context, String date) {
        Date parsedDate = Mastodon4jUtil.parseDate(date);
        if (parsedDate == null) {
            return date;
        }
        return myFormatDateText(context, parsedDate);
    }

    /**
     * Works like myFormatDateText2 but parses with MspUtil's date format.
     */
    public static CharSequence myFormatDateTextForMspDate(Context context, String date) {
        Date parsedDate = MspUtil.parseDate(date);
        if (parsedDate == null) {
            return date;
        }
        return myFormatDateText(context, parsedDate);
    }

    public static CharSequence myFormatDateText(Context context, Date date) {
        if (date == null) {
            return "";
        }

        long diffSec = 0;
        {
            long now = System.currentTimeMillis();
            long pasts = date.getTime();
            diffSec = (now - pasts) / 1000;
        }
        // A date in the future gives a negative age, which is clamped to 0 so it takes the minutes
        // branch as if just posted.
        if (diffSec < 0) {
            diffSec = 0;
        }

        return formatDateTextAfterL(context, date, diffSec);
    }

    /**
     * Picks one of three forms from the age in seconds: 86400 or more shows the medium date plus
     * the time; up to 3600 shows the time plus minutes ago; anything between shows the time plus
     * whole hours ago. Example: 90 s gives diffMin 1 and the singular minute string, 3600 s still
     * takes the minute branch with 60, and 5400 s gives diffHour 1 and the singular hour string.
     */
    public static CharSequence formatDateTextAfterL(Context context, Date date, long diffSec) {
        // date
        if (diffSec >= 24 * 3600) {
            // Android's DateFormat helpers follow the user's locale and the system 12/24-hour
            // setting, unlike the java.text formats used in formatDateTextPreL.
            final java.text.DateFormat dateFormat = DateFormat.getMediumDateFormat(context);
            final java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);

            final StringBuilder sb = new StringBuilder();
            sb.append(dateFormat.format(date));
            sb.append(" ");
            sb.append(timeFormat.format(date));
            return sb.toString();
        }

        final String mediumTimeFormat = DateFormat.getTimeFormat(context).format(date);

        // min
        if (diffSec <= 60 * 60) {
            final long diffMin = diffSec / 60;
            return mediumTimeFormat + " " + context.getString(diffMin <= 1 ? R.string.view_date_minute_ago : R.string.view_date_minutes_ago, diffMin);
        }

        // hour
        final long diffHour = diffSec / 3600;
        // Integer division truncates, so 7199 s still reads as 1 hour and only 7200 s onward uses
        // the plural string; this branch shows at most 23 hours.
        return mediumTimeFormat + " " + context.getString(diffHour == 1 ? R.string.view_date_hour_ago : R.string.view_date_hours_ago, diffHour);
    }

    /**
     * Uses the same thresholds and strings as formatDateTextAfterL, but the date and time patterns
     * come from java.text.DateFormat with the JVM default locale, so they ignore the device's
     * 12/24-hour setting.
     */
    public static CharSequence formatDateTextPreL(Context context, Date date, long diffSec) {
        // date
        if (diffSec >= 24 * 3600) {
            return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT).format(date);
        }

        java.text.DateFormat dateString = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
        final String mediumTimeFormat = dateString.format(date);

        // min
        if (diffSec <= 60 * 60) {
            final long diffMin = diffSec / 60;
            return mediumTimeFormat + " " + context.getString(diffMin <= 1 ? R.string.view_date_minute_ago : R.string.view_date_minutes_ago, diffMin);
        }

        // hour
        final long diffHour = diffSec / 3600;
        return mediumTimeFormat + " " + context.getString(diffHour == 1 ? R.string.view_date_hour_ago : R.string.view_date_hours_ago, diffHour);
    }

    /**
     * Hands the URL to whatever activity handles ACTION_VIEW; any failure, such as no activity
     * able to handle it, is only logged, so the caller gets no signal that nothing opened.
     */
    public static void openExternalBrowser(Activity activity, String url) {
        try {
            MyLog.debug("openExternalBrowser[" + url + "]");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e) {
            MyLog.i(e);
        }
    }

    /**
     * Sends the URL to the package com.twitter.android when it is installed, and otherwise to the
     * default ACTION_VIEW handler.
     */
    public static void openOfficialAppOrExternalBrowser(Activity activity, String url) {
        MyLog.debug("openOfficialAppOrExternalBrowser: [" + url + "]");

        if (isOfficialTwitterAppInstalled(activity)) {
            openOfficialTwitterApp(activity, url);
        } else {
            openExternalBrowser(activity, url);
        }
    }

    /**
     * Tries each explicit component in array order with the same ACTION_VIEW intent and stops at
     * the first one that starts; exceptions from earlier attempts are logged at verbose level
     * only.
     */
    public static void openOfficialTwitterApp(Context context, final String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        ComponentName[] comps = {
                new ComponentName("com.twitter.android", "com.twitter.android.UrlInterpreterActivity"),
                new ComponentName("com.twitter.android", "com.twitter.applib.UrlInterpreterActivity")
        };
        Exception exception = null;
        intent.setData(Uri.parse(url));

        boolean launched = false;
        for (ComponentName comp : comps) {
            try {
                intent.setComponent(comp);
                context.startActivity(intent);
                launched = true;
                break;
            } catch (Exception e) {
                exception = e;
                MyLog.v(e);
            }
        }
        // Reaching here means every component threw, so exception holds the last failure and is
        // not null; its message is appended to the dialog text in brackets.
        if (!launched) {
            // 全滅したので異常報告
            MyLog.i(exception);

            AlertDialog.Builder b = null;
            androidx.appcompat.app.AlertDialog.Builder compatBuilder = null;
            // MyAlertDialog.useFrameworkDialog picks the platform builder or the AndroidX one, so
            // exactly one of b and compatBuilder is non-null, which the two later checks rely on.
            if (MyAlertDialog.useFrameworkDialog) {
                b = new AlertDialog.Builder(context);
            } else {
                compatBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);
            }
            final String errorMsg = context.getString(R.string.cannot_launch_official_twitter_app) + "\n\n[" + exception.getMessage() + "]";
            if (b != null) {
                b.setMessage(errorMsg);
            } else {
                compatBuilder.setMessage(errorMsg);
            }
            if (b != null) {
                b.show();
            } else {
                compatBuilder.create().show();
            }
        }

    }

    public static boolean isOfficialTwitterAppInstalled(Activity activity) {
        return isApplicationInstalled(activity, "com.twitter.android");
    }

    /**
     * Checks presence with getApplicationInfo and no flags; only NameNotFoundException counts as
     * "not installed", and other runtime errors propagate to the caller.
     */
    public static boolean isApplicationInstalled(Activity activity, String packageName) {
        try {
            activity.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isZenraTiaFreeEdition() {
        return true;
    }

    /**
     * Reads versionCode of the package com.zenratia; returns 0 when that package is not found.
     */
    public static int getFreeEditionVersionCode(Activity activity) {
        try {
            final PackageInfo packageInfo = activity.getPackageManager().getPackageInfo("com.zenratia", PackageManager.GET_META_DATA);
            if (packageInfo != null) {
                return packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            MyLog.i(e);
        }
        return 0;
    }

    public static boolean isGoogleTranslateAppInstalled(Context context) {
        final PackageManager pm = context.getPackageManager();

        final String[] check = {
                "com.google.android.apps.translate",
        };

        return _isAppInstalled(pm, check);
    }

    public static boolean isEmojiMushroomAppInstalled(Context context) {
        final PackageManager pm = context.getPackageManager();

        final String[] check = {
                "com.zenratia.emojionepicker",
        };

        return _isAppInstalled(pm, check);
    }

    /**
     * Returns true as soon as any listed package resolves, and false for an empty array or when
     * none is installed; each miss is logged at verbose level.
     */
    public static boolean _isAppInstalled(PackageManager pm, String[] check) {
        for (String packageName : check) {
            try {
                pm.getApplicationInfo(packageName, 0);
                return true;

            } catch (PackageManager.NameNotFoundException e) {
                MyLog.verbose(e.getMessage(), e);
            }
        }

        return false;
    }

    /**
     * Groups digits with the default locale's separator, e.g. 1234567 becomes "1,234,567" in an
     * English locale; a new formatter is built on each call.
     */
    public static CharSequence getCountText(long count) {
        final DecimalFormat decimalFormat = new DecimalFormat("#,###");
        return decimalFormat.format(count);
    }

    /**
     * The fragment's tab account instance takes priority; only a null fragment falls back to the
     * configured current instance.
     */
    public static String getCurrentInstanceName(Context context, MyFragment fragment) {
        if (fragment != null) {
            return fragment.getTabAccountInstance();
        }
        return TPConfig.getCurrentInstanceName(context);
    }

    /**
     * onResume and onPause are invoked reflectively and any failure is ignored, so the timer calls
     * still run; pauseTimers and resumeTimers act on every WebView in the process, not only wv.
     */
    public static void updateWebViewResumeState(WebView wv, boolean resume) {
        if (resume) {
            MyLog.debug("webview resume");
            try {
                Class.forName("android.webkit.WebView")
                        .getMethod("onResume", new Class[]{})
                        .invoke(wv, new Object[]{});
            } catch (Exception e) {
            }
            wv.resumeTimers();
        } else {
            MyLog.debug("webview pause");
            try {
                Class.forName("android.webkit.WebView")
                        .getMethod("onPause", new Class[]{})
                        .invoke(wv, new Object[]{});
            } catch (Exception e) {
            }
            wv.pauseTimers();
        }
    }

    /**
     * Looks up setLayerType on the view's runtime class and calls it with a null Paint; any
     * failure, including a missing method, is logged rather than thrown.
     */
    public static void setViewLayerTypeToSoftware(View view) {
        try {
            view.getClass()
                    .getMethod("setLayerType", int.class, Paint.class)
                    .invoke(view, 1, null);
        } catch (Throwable e) {
            MyLog.i(e);
        }
    }

    /**
     * The system bar background flag is cleared only when the requested status bar color and the
     * current navigation bar color are both opaque black; in every other case it is set.
     * setStatusBarColor is then invoked reflectively, and failures are swallowed.
     */
    public static void setStatusBarColor(Window window, int color) {
        // 0xFF000000: 黒, Integer.MIN_VALUE: FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
        if (color == 0xFF000000 && window.getNavigationBarColor() == 0xFF000000) {
            window.clearFlags(Integer.MIN_VALUE);
        } else {
            window.addFlags(Integer.MIN_VALUE);
        }
        try {
            Window.class.getMethod("setStatusBarColor", int.class).invoke(window, color);
        } catch (Exception e) {
        }
    }


    /**
     * Converts the status's HTML content to plain text through StringUtil.htmlToPlainText; status
     * must not be null.
     */
    public static String getStatusTextWithExpandedURLs(Status status) {
        return StringUtil.htmlToPlainText(status.getContent());
    }

    /**
     * タグ外の半角スペースを &amp;nbsp; に置換してから Html.fromHtml で変換する。
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtmlCompat(String s, Html.ImageGetter imager) {
        // タグ外の半角スペースを保護
        StringBuilder sb = new StringBuilder();
        boolean intag = false;
        // Spaces outside tags become &nbsp; so runs of spaces survive the whitespace collapsing
        // that HTML parsing does, e.g. "a  b" becomes "a&nbsp;&nbsp;b". Text inside a tag is
        // copied unchanged so attributes still parse. s must not be null.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (intag) {
                sb.append(c);
                if (c == '>')
                    intag = false;
            } else {
                switch (c) {
                    case ' ':
                        sb.append("&nbsp;");
                        break;
                    default:
                        sb.append(c);
                        if (c == '<')
                            intag = true;
                        break;
                }
            }
        }
        s = sb.toString();
        // From API 24 the legacy mode flag keeps the older parsing behavior; both branches pass
        // the same image getter and no tag handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY, imager, null);
        }
        return Html.fromHtml(s, imager, null);
    }

    /**
     * Counts UTF-16 code units, so a character outside the Basic Multilingual Plane, such as many
     * emoji, counts as 2.
     */
    public static int getTweetLength(final String text) {
        return text.length();
    }

    /**
     * Installs a vertical LinearLayoutManager and chooses item animation from
     * TPConfig.userStreamAnimationType; any value other than "Default" turns item animations off.
     */
    public static void setupRecyclerView(RecyclerView mRecyclerView, Context context) {
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);

        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);

        final boolean fixedSize = false;
        mRecyclerView.setHasFixedSize(fixedSize);
        // With "Default", an animator already attached is kept as is; only a RecyclerView without
        // one gets a new DefaultItemAnimator.
        if ("Default".equals(TPConfig.userStreamAnimationType)) {
            if (mRecyclerView.getItemAnimator() != null) {
                return;
            }
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        } else  {
            mRecyclerView.setItemAnimator(null);
        }
    }

    /**
     * Requests the keyboard with flags 0; the view generally needs input focus for it to appear,
     * and any error is logged rather than thrown.
     */
    public static void showSoftKeyboard(Context context, View ed) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(ed, 0);
        } catch (Throwable e) {
            MyLog.i(e);
        }
    }

    /**
     * Sends two hide requests with different flags, both using ed's window token; any failure is
     * logged rather than thrown.
     */
    public static void hideSoftKeyboard(Context context, View ed) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(ed.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            inputMethodManager.hideSoftInputFromWindow(ed.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Throwable e) {
            MyLog.i(e);
        }
    }

    /**
     * Returns the prefix that ends at the last non-whitespace character, and null becomes an empty
     * string. Example: "abc \n" leaves i at 2 and returns "abc"; input made only of whitespace
     * ends with i at -1 and returns an empty sequence.
     */
    public static CharSequence trimTrailingWhitespace(CharSequence source) {
        if (source == null) {
            return "";
        }

        int i = source.length();

        // loop back to the first non-whitespace character
        while (--i >= 0 && Character.isWhitespace(source.charAt(i))) {
        }

        return source.subSequence(0, i + 1);
    }

    /**
     * Always uses apply, which writes in the background, so the caller does not learn whether the
     * write succeeded.
     */
    public static void doSharedPreferencesEditorApplyOrCommit(SharedPreferences.Editor edit) {
        edit.apply();
    }

    /**
     * Copies the default SharedPreferences file, dataDir/shared_prefs/<package>_preferences.xml,
     * to export.xml in the app's internal cache directory and returns the copy's absolute path;
     * null means there was no cache directory or the copy failed.
     */
    public static String doPrefsExport(Context context) {
        // アプリケーションパッケージ名を取得
        String pkgName = context.getApplicationInfo().packageName;

        File prefsFile = new File(
                context.getApplicationInfo().dataDir + "/shared_prefs/" + pkgName
                        + "_preferences.xml");

        File cdir = StorageUtil.getInternalStorageAppCacheDirectoryAsFile(context);
        if (cdir == null) {
            return null;
        }

        // エクスポートする
        String sawName = "export.xml";
        File dst = new File(cdir, sawName);
        MyLog.notice("export to [" + dst.getAbsolutePath() + "]");
        if (DeviceProperties.copyFile(prefsFile, dst) == false) {
            return null;
        }

        return dst.getAbsolutePath();
    }

    /**
     * Streams the same preferences XML into os and returns copyStream's result, or false when
     * opening the file throws, e.g. when no preferences file exists yet.
     */
    public static boolean doPrefsExportToStream(Context context, OutputStream os) {
        // アプリケーションパッケージ名を取得
        String pkgName = context.getApplicationInfo().packageName;

        File prefsFile = new File(
                context.getApplicationInfo().dataDir + "/shared_prefs/" + pkgName
                        + "_preferences.xml");

        try {
            return DeviceProperties.copyStream(new FileInputStream(prefsFile), os);
        } catch (IOException e) {
            MyLog.i(e);
        }
        return false;
    }

    /**
     * Sets an RTC alarm one second ahead that launches the activity built by
     * ZenraTiaBase.createIntent, then kills the current process; the alarm has to be set first
     * because nothing after the kill signal runs.
     */
    public static void doRestartAfter1Second(Context context) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, PendingIntent.getActivity(context, 0, ZenraTiaBase.createIntent(context, 0, -1L), 0));
        android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL);
    }

    /**
     * Extracts the text between the first '>' and the next '<', e.g. "<a href=\"x\">Web</a>" gives
     * "Web". Without a '>', or without a '<' after it, the input is returned unchanged, and null
     * stays null.
     */
    @Deprecated
    public static String getSourceName(String source) {
        if (source != null) {
            String v = source;
            String search = ">";
            int pos = v.indexOf(search);
            if (pos != -1) {
                final int start = pos + search.length();

                search = "<";
                pos = v.indexOf(search, start);
                if (pos != -1) {
                    v = v.substring(start, pos);
                }
            }

            source = v;
        }

        return source;
    }

    /**
     * These three methods choose a light or black style from TPConfig.theme, so TPConfig must
     * already be loaded; setTheme only affects views inflated after the call.
     */
    public static void mySetTheme(Context context) {
        context.setTheme(ThemeColor.isLightTheme(TPConfig.theme) ? R.style.MyAppTheme_Light : R.style.MyAppTheme_Black);
    }

    public static void mySetThemeWithToolbar(Context context) {
        context.setTheme(ThemeColor.isLightTheme(TPConfig.theme) ? R.style.MyToolbarAppTheme_Light : R.style.MyToolbarAppTheme_Black);
    }

    public static void mySetThemeWithoutToolbar(Context context) {
        context.setTheme(ThemeColor.isLightTheme(TPConfig.theme) ? R.style.MyAppTheme_NoActionBar_Light : R.style.MyAppTheme_NoActionBar_Black);
    }

    /**
     * Loads the configuration, then applies everything derived from it; TPConfig.load must come
     * first because the locale, the font size list and later steps read values it fills. Each step
     * logs the total elapsed time since startTime.
     */
    public static void myInitApplicationConfigForAllView(Context context) {
        final long startTime = System.currentTimeMillis();
        MyLog.debug("init app config start ------------------------------");

        TPConfig.load(context);
        MyLog.debugElapsed("[{elapsed}ms] init app config: app-config loaded", startTime);

        applyLocale(context, TPConfig.locale);
        MyLog.debugElapsed("[{elapsed}ms] init app config: set locale", startTime);

        FontSize.load(TPConfig.fontSizeList);
        MyLog.debugElapsed("[{elapsed}ms] init app config: font size setup done", startTime);

        LabelColor.load(context, false);
        MyLog.debugElapsed("[{elapsed}ms] init app config: label colors loaded", startTime);

        // フォントの読み込み
        final String fontPath = TPConfig.getSharedPreferences(context).getString("FontPath", null);
        // A stored font path that is missing or no longer on disk clears the custom typeface; a
        // file that exists but fails to load leaves the previous AppBase.sTypeface in place and
        // only logs the error.
        if (fontPath != null && new File(fontPath).exists()) {
            try {
                AppBase.sTypeface = Typeface.createFromFile(fontPath);
            } catch (Throwable e) {
                MyLog.v(e);
            }
        } else {
            AppBase.sTypeface = null;
        }
        MyLog.debugElapsed("[{elapsed}ms] init app config: font loaded", startTime);
    }

    /**
     * Returns true only when there is an active network that is both available and connected or
     * connecting; a null context counts as offline.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null){
            return false; // 繋がってない
        } else if (!networkInfo.isAvailable()) {
            return false;
        } else if (!networkInfo.isConnectedOrConnecting()) {
            return false; // つながらない
        } else {
            return true;
        }
    }

    /**
     * The name is "icon_", the URL's cache key, "_" and the size, so for size 48 it ends in "_48";
     * every size of one URL shares the prefix built below.
     */
    public static String makeLocalImageCacheFilename(String url, int size) {
        return makeLocalImageCacheFilenameWithoutSizePrefix(url) + size;
    }

    public static String makeLocalImageCacheFilenameWithoutSizePrefix(String url) {
        return "icon_" + StringUtil.toCacheFileKey(url) + "_";
    }

    /**
     * Logs Java heap use in KB, with used memory as a percentage of the maximum heap, plus native
     * heap figures from Debug. Example: 51200 KB used of a 262144 KB maximum logs 19%.
     */
    public static void dumpMemoryUsageLog(String prefix) {
        final Runtime runtime = Runtime.getRuntime();
        final int totalKB = (int) (runtime.totalMemory() / 1024);
        final int usedKB = totalKB - (int) (runtime.freeMemory() / 1024);
        final int maxKB = (int) (runtime.maxMemory() / 1024);
        MyLog.debug(prefix + " mem(d): used[" + usedKB + "KB] total[" + totalKB + "KB] max[" + maxKB + "KB] ("
                + (int) (usedKB * 100.0 / maxKB) + "%)");
        MyLog.debug(prefix + " mem(n): alloc[" + (int) (Debug.getNativeHeapAllocatedSize() / 1024) + "KB] heap["
                + (int) (Debug.getNativeHeapSize() / 1024) + "KB] free["
                + (int) (Debug.getNativeHeapFreeSize() / 1024) + "KB]");
    }

    /**
     * Reads the 6-byte header and requires "GIF89a", then scans for the bytes 0x21, 0xF9, 0x04
     * that open a graphic control extension; a second match means the file is animated. Files
     * shorter than six bytes, other headers, a sequence cut off at the end, I/O errors and a
     * single match all return false.
     */
    public static boolean isAnimationGifFile(File file) {
        if (!file.exists()) {
            return false;
        }

        BufferedInputStream bis = null;

        try {
            bis = new BufferedInputStream(new FileInputStream(file));

            // first 6 bytes
            String id = "";
            {
                final int len = 6;

                for (int i=0; i<len; i++) {
                    int result = bis.read();

                    if (result == -1) {
                        MyLog.debug("isAnimationGifFile: no header");
                        return false;
                    }

                    char c = (char) result;

                    id += c;
                }
            }

            MyLog.debug("isAnimationGifFile: id[" + id + "]");

            if (!id.startsWith("GIF89a")) {
                MyLog.debug("isAnimationGifFile: not GIF89a");
                return false;
            }

            // グラフィック制御拡張ブロック(21F9)が2つ以上ある場合はアニメーション画像
            int blockCount = 0;

            while (true) {
                int result = bis.read();
                if (result == -1) {
                    break;
                }

                // Bytes are matched without walking the GIF block structure, and after each 0x21
                // the next two bytes are consumed whether or not they match.
                if (result != 0x21) {
                    // not [21]xxyyzz
                    continue;
                }

                int label = bis.read();
                if (label == -1) {
                    MyLog.debug("isAnimationGifFile: invalid ex1");
                    return false;
                }

                int fn = bis.read();
                if (fn == -1) {
                    MyLog.debug("isAnimationGifFile: invalid ex2");
                    return false;
                }

                if (label != 0xF9
                        || fn != 4) {
                    // not [21]F9xxyy
                    continue;
                }

                // found!

                // 「グラフィック制御拡張ブロック」が2つ以上ある場合はアニメーション画像
                blockCount++;
                if (blockCount > 1) {
                    MyLog.debug("isAnimationGifFile: GIF89a, image count is 2 or more, so it's animation gif image.");
                    return true;
                }
            }

            MyLog.debug("isAnimationGifFile: GIF89a, image count[" + blockCount + "]");


        } catch (FileNotFoundException e) {
            MyLog.i(e);

        } catch (IOException e) {
            MyLog.i(e);

        } finally {
            // closeQuietly runs on every path, including the early returns inside the try block.
            DeviceProperties.closeQuietly(bis);
        }

        return false;
    }

    /**
     * Converts sizeDp to pixels with TkUtil.dpToPxInt and resizes only when the source is not
     * already that exact square; a failed resize returns null, and otherwise the original or
     * resized bitmap is returned.
     */
    public static Bitmap getResizedImageForMenuItemIcon(Context context, Bitmap src, int sizeDp) {
        final int defaultSrcWidth = src.getWidth();
        final int defaultSrcHeight = src.getHeight();
        int destSize = TkUtil.dpToPxInt(context, sizeDp);

        if (defaultSrcWidth != destSize ||
                defaultSrcHeight != destSize) {
            final long startTime = System.currentTimeMillis();
            src = DeviceProperties.resize(src, destSize, destSize);
            MyLog.e(" resized size[" + defaultSrcWidth + "," + defaultSrcHeight + "] => [" + destSize + "] [{elapsed}ms]",
                    startTime);

            if (src == null) {
                MyLog.w("resize error");
                return null;
            }
        }

        return src;
    }

    /**
     * Picks the profile image URL for the quality setting and reuses the cached-image lookup; a
     * missing URL or a cache miss gives null.
     */
    public static Drawable getUserIconForMenuFromCache(Context context, Account user, String profileImageQualitySetting) {
        final String url = ProfileImageUtil.getProfileImageUrlByQualitySetting(user, profileImageQualitySetting);
        if (url == null) {
            MyLog.debug("getUserIconForMenuFromCache: no image url");
            return null;
        }

        return getImageThumbnailIconForMenuFromCache(context, url);
    }

    /**
     * Looks up a cached bitmap and scales it to a 32 dp square for a menu item; a cache miss or a
     * failed resize returns null.
     */
    public static Drawable getImageThumbnailIconForMenuFromCache(Context context, String url) {
        final Bitmap bmp = _getImageFromMemoryOrFileCache(context, url);
        if (bmp == null) {
            MyLog.debug("getUserIconForMenuFromCache: no cache found[" + url + "]");
            return null;
        }

        final Bitmap resizedBmp = getResizedImageForMenuItemIcon(context, bmp, 32);
        if (resizedBmp == null) {
            return null;
        }

        MyLog.debug("getUserIconForMenuFromCache: found");
        return new BitmapDrawable(context.getResources(), resizedBmp);
    }

    /**
     * Looks in three places in order: the cropped bitmap stored under url + ":cut", the original
     * stored under url, then the decoded local cache file for size 0. A bitmap decoded from the
     * file is returned without being put into the memory cache here.
     */
    public static Bitmap _getImageFromMemoryOrFileCache(Context context, String url) {
        // メモリキャッシュの Bitmap を取得
        Bitmap bmp = ImageCache.getImage(url + ":cut");
        if (bmp == null) {
            // 元画像から切り抜き済みのものがなければ取得
            bmp = ImageCache.getImage(url);

            if (bmp == null) {
                // さらに、画像ファイルキャッシュをデコードして取得
                ImageUtil.LoadImageResult result = ImageLoadTaskDelegate.loadLocalImageCacheFile(
                        ImageLoadTaskDelegate.getLocalImageCacheFilePath(context, url, 0));
                if (result != null) {
                    bmp = result.bitmap;
                }
            }
        }
        return bmp;
    }

    /**
     * Crops the largest centered square. Example: 300x200 starts at x = (300-200)/2 = 50 and
     * returns 200x200, and 200x300 starts at y = 50. Square input returns the same object, and
     * null gives null.
     */
    public static Bitmap getInscribeCutImage(Bitmap bmp) {
        if (bmp == null) {
            return null;
        }

        int w = bmp.getWidth();
        int h = bmp.getHeight();

        if (w == h) {
            // no cut
            return bmp;
        }

        if (w > h) {
            return Bitmap.createBitmap(bmp, (w - h) / 2, 0, h, h);
        } else {
            return Bitmap.createBitmap(bmp, 0, (h - w) / 2, w, w);
        }
    }


    /**
     * Appends a new item to quickAction.actionItems and returns it; a null drawable leaves the
     * item's icon unset.
     */
    public static ActionItem addQuickActionItem(QuickAction quickAction, String title, Drawable drawable, View.OnClickListener listener) {
        final ActionItem item = new ActionItem();
        item.text = title;
        try {

            if (drawable != null) {
                item.icon = drawable;
            }
        } catch (OutOfMemoryError e) {
            MyLog.i(e);
        }
        item.onClickListener = listener;

        quickAction.actionItems.add(item);

        return item;
    }

    /**
     * The filter uses String.matches, so the regex must match the whole file name: "icon_.*"
     * accepts "icon_ab_48" but not "old_icon_ab".
     */
    public static FilenameFilter getFileRegexFilter(String regex_){
        final String regex = regex_;
        FilenameFilter filter = new FilenameFilter(){
            @Override
            public boolean accept(File dir, String filename) {
                return filename.matches(regex);
            }
        };
        return filter;
    }

    /**
     * An id of -1 means the current account stored under "MastodonUserId", or 0 if none is stored.
     * The path dataDir/files/<id>/<filename> matches the folder dumpAccountCacheFile writes, so
     * loadAccountCacheFile reads back what was saved; null preferences give null.
     */
    public static File getAccountCacheFile(final Context context, final long mastodonUserId, String filename) {
        SharedPreferences pref = TPConfig.getSharedPreferences(context);
        if (pref == null) {
            return null;
        }

        long userId = (mastodonUserId != -1) ? mastodonUserId : pref.getLong("MastodonUserId", 0);

        String path = context.getApplicationInfo().dataDir + "/files/" + String.valueOf(userId) + "/" + filename;
        return new File(path);
    }

    /**
     * Joins dataDir, "/files/" and the given relative path, the same base that
     * dumpFileToInternalStorage writes under.
     */
    public static String makeInternalDataFileFullPath(Context activity, String filteredFullPath) {
        final String packageName = activity.getApplicationInfo().dataDir;
        return packageName + "/files/" + filteredFullPath;
    }

    /**
     * Resolves the folder name the same way as getAccountCacheFile, with -1 meaning the stored
     * account id, then writes json through dumpFileToInternalStorage; it returns false for null
     * preferences or a failed write.
     */
    public static boolean dumpAccountCacheFile(Context context, long accountId, String filename, String json) {
        SharedPreferences pref = TPConfig.getSharedPreferences(context);
        if (pref == null) {
            MyLog.debug("dumpAccountCacheFile: pref is null");
            return false;
        }

        final String dirName = String.valueOf((accountId != -1) ? accountId : pref.getLong("MastodonUserId", 0));

        return dumpFileToInternalStorage(context, dirName, filename, json);
    }

    /**
     * Writes data in the platform default charset to dataDir/files/<uidFolder>/<filteredFullPath>,
     * creating the folder if needed and replacing any existing file. Any null argument or write
     * exception returns false, and a folder that cannot be created shows up as a failed write.
     */
    public static boolean dumpFileToInternalStorage(Context activity, String uidFolder, String filteredFullPath, String data) {
        if (activity == null || uidFolder == null || filteredFullPath == null || data == null) {
            MyLog.error("SAVE FILE, null error");
            return false;
        }

        MyLog.info("SAVE FILE [" + filteredFullPath + "], size[" + data.length() + "]");

        long st = System.currentTimeMillis();

        final String packageName = activity.getApplicationInfo().dataDir;
        final String outputDirPath = packageName + "/files/" + uidFolder;

        // フォルダがなかったら作成
        File outputDir = new File(outputDirPath);
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        final String outputFileFullPath = outputDirPath + "/" + filteredFullPath;
        final byte[] bytes = data.getBytes();

        OutputStream os = null;
        try {
            os = new FileOutputStream(outputFileFullPath);

            os.write(bytes);

            MyLog.info(" SAVED [" + outputFileFullPath + "], elapsed[" + (System.currentTimeMillis() - st) + "ms]");
            return true;
        } catch (Exception e) {
            MyLog.i(e);
        } finally {
            DeviceProperties.closeQuietly(os);
        }

        return false;
    }

    /**
     * Stats.sLocalAccessingFiles is incremented on entry and incClosedLocalAccessingFiles runs in
     * finally, so every call, even one for a missing file, is counted once on each side. A missing
     * file, running out of memory while reading, or an I/O error all return null.
     */
    public static String loadAccountCacheFile(final Context context, final long mastodonUserId, String filename) {
        Stats.sLocalAccessingFiles++;
        try {
            File file = getAccountCacheFile(context, mastodonUserId, filename);
            if (file == null || file.exists() == false) {
                return null;
            }

            return DeviceProperties.readStreamAsString(new FileInputStream(file));

        } catch (OutOfMemoryError e) {
            MyLog.i(e);
        } catch (FileNotFoundException e) {
            MyLog.i(e);
        } catch (IOException e) {
            MyLog.i(e);
        } finally {
            Stats.incClosedLocalAccessingFiles();
        }
        return null;
    }

    public static void dispatchGATracker() {
    }

    /**
     * Keeps the low 24 bits and prints them as six lowercase hex digits with alpha dropped, e.g.
     * 0xFF1A2B3C gives "1a2b3c".
     */
    public static String hex(int color) {
        color &= 0xffffff;
        return String.format("%02x%02x%02x",
                (0xFF0000 & color) >> 16,
                (0x00FF00 & color) >> 8,
                (0x0000FF & color));
    }

    /**
     * Bitmap icons are scaled with filtering to a 32 dp square; other drawable types are returned
     * as loaded, without scaling.
     */
    public static Drawable getTwiccaPluginIconDrawable(Activity activity, PackageManager packageManager, ResolveInfo r) {

        // アイコンを 32dp にスケールする
        final Drawable d = r.loadIcon(packageManager);
        final int size = TkUtil.dpToPxInt(activity, 32);

        if (d instanceof BitmapDrawable) {
            final Bitmap src = ((BitmapDrawable)d).getBitmap();
            final Resources res = activity.getResources();
            return new BitmapDrawable(res, Bitmap.createScaledBitmap(src, size, size, true));
        } else {
            return d;
        }
    }

    /**
     * A BitmapDrawable returns its own bitmap; any other drawable is drawn into a new ARGB_8888
     * bitmap at its intrinsic size, with fallbackSize used for a dimension that is zero or
     * negative. setBounds changes the drawable's bounds as a side effect.
     */
    private static Bitmap drawableToBitmap(Drawable d, int fallbackSize) {
        if (d instanceof BitmapDrawable) {
            return ((BitmapDrawable) d).getBitmap();
        }
        final int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : fallbackSize;
        final int h = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : fallbackSize;
        final Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bmp);
        d.setBounds(0, 0, w, h);
        d.draw(canvas);
        return bmp;
    }

    /**
     * Appends one icon item per resolved activity, in list order, labelled with the activity's
     * loaded label; items is changed in place.
     */
    public static void addTwiccaPluginsToItems(Activity activity, List<ResolveInfo> resolves, PackageManager packageManager, ArrayList<IconAlertDialogUtil.IconItem> items) {
        for (ResolveInfo r : resolves) {
            // Non-bitmap plugin icons are first drawn into a bitmap. Icons are scaled to
            // 96dp without filtering.
            final Bitmap b = drawableToBitmap(r.loadIcon(packageManager), TkUtil.dpToPxInt(activity, 96));

            // アイコンのリサイズ
            final int minSize = TkUtil.dpToPxInt(activity, 96);
            // Scaling to a fixed square ignores the source aspect ratio, so icons that are not
            // square are stretched.
            final Bitmap resizedBitmap = Bitmap.createScaledBitmap(b, minSize, minSize, false);

            BitmapDrawable d = new BitmapDrawable(resizedBitmap);
            items.add(new IconAlertDialogUtil.IconItem(r.loadLabel(packageManager).toString(), d));
        }
    }

    /**
     * Builds an icon-font drawable sized at 1.5 times FontSize.listTitleSize in dp, with one ninth
     * of that size as padding, and places it over the first character of spannable. Example: a
     * title size of 16 gives a 24 dp icon with about 2.67 dp padding, truncated to whole pixels.
     * spannable must hold at least one character, or setSpan throws.
     */
    public static Drawable setViewPagerIcon(Activity activity, SpannableStringBuilder spannable, Icon icon) {
        // アイコンのサイズを決める
        int iconFontSize = (int) (FontSize.listTitleSize * 1.5);

        // アイコン色
        int iconColor = 0xFFF0F0F0;

        final IconicFontDrawable iconDrawable = new IconicFontDrawable(activity);
        iconDrawable.setIcon(icon);
        iconDrawable.setIconColor(iconColor);

        iconDrawable.intrinsicHeight = TkUtil.dpToPxInt(activity, iconFontSize);
        iconDrawable.intrinsicWidth = TkUtil.dpToPxInt(activity, iconFontSize);
        iconDrawable.iconPadding = (int) TkUtil.dpToPx(activity, iconFontSize / 9.0F);

        iconDrawable.invalidateSelf();

        // ImageSpan draws the drawable within its bounds, so they are set to the intrinsic size;
        // without them the icon would draw at zero size.
        iconDrawable.setBounds(0, 0, iconDrawable.intrinsicWidth, iconDrawable.intrinsicHeight);

        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge outside the span, so the
        // icon keeps covering only the first character.
        spannable.setSpan(new ImageSpan(iconDrawable, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return iconDrawable;
    }
}
