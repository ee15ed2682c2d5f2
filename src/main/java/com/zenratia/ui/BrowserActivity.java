/*
 * Hosts one WebView as an in-app browser. onCreate reads the target URL from the intent's extras
 * or its data URI, refuses file: URLs, configures the WebView and posts the first load through
 * mHandler. Page events pass through MyWebViewClient and the Chrome clients, which drive the
 * window progress bar, the title, scroll restoration, file upload and geolocation prompts. A long
 * press on a link goes from the WebView through requestFocusNodeHref and MyHandler to a menu
 * dialog. onKeyDown and onKeyUp split the back key into a short press that goes back and a long
 * press that opens a history dialog, and they share flags with that dialog. Location, external
 * URL, title, WebView history and scroll position are saved across instance-state restores, and
 * each dialog uses the framework or the AppCompat builder according to
 * MyAlertDialog.useFrameworkDialog.
 */
package com.zenratia.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.atermenji.android.iconicdroid.icon.FontAwesomeIcon;
import com.google.android.gms.common.util.DeviceProperties;
import com.zenratia.ImageCache;
import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.util.TPUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.IconAlertDialogUtil;
import jp.quasatro.util.IconUtil;
import jp.quasatro.util.MyLog;

public class BrowserActivity extends AppCompatActivity {

    /**
     * URL loaded into the WebView by loadInitialPageFromResponseTextOrUrl. It is read when the
     * posted load runs, not when the load is scheduled, so a later assignment in onCreate decides
     * what is loaded.
     */
    public String mLocation = "";

    /**
     * Optional URL opened by the toolbar's external-browser action. Null or empty makes
     * doShareByExternalBrowser use the page currently shown.
     */
    public String mBrowserUrl = "";
    /**
     * Title taken from the TITLE extra and carried through onSaveInstanceState and
     * onRestoreInstanceState. Neither createIntent overload sets TITLE, so it stays null unless
     * the caller adds that extra.
     */
    public String mOriginalTitle = null;

    /**
     * 読み込み中フラグ
     */
    public boolean loadingWebView = false;

    /**
     * Kept as a field with an initial value of -1.
     */
    public int mLastInternalWebViewPosY = -1;

    /**
     * 次回の読み込み完了タイミングでスクロール位置を復帰するか
     */
    public boolean mRestoreScrollPosAtNextLoaded = false;
    /**
     * Scroll target and delay, in milliseconds, stored by reserveRestoreScrollPosAtNextLoaded.
     * They are used only while mRestoreScrollPosAtNextLoaded is true.
     */
    public int mRestoreScrollPosX = 0;
    public int mRestoreScrollPosY = 0;
    public int mRestoreScrollPosDelayTime = 300;

    /**
     * Upload callback held between openFileChooser and onActivityResult. It is cleared after one
     * delivery so the same callback is never answered twice.
     */
    public ValueCallback<Uri> mUploadMessage = null;

    /**
     * 端末のBackキー下がり状態保持フラグ
     */
    public boolean _lastBackKeyDown = false;
    /**
     * Time in milliseconds of the back-key down that started the current press. onKeyDown compares
     * key repeats against it to detect a long press.
     */
    public long _lastBackKeyDownAt = 0;

    /**
     * 履歴リスト表示中フラグ
     * <p />
     * このフラグは、Backキーを押して履歴リストを表示して、
     * キャンセルで閉じたときに履歴戻る処理に入らないようにするためのもの。
     */
    public boolean _showingHistoryMenu = false;

    /**
     * SHOW_FILECHOOSER is the request code matched in onActivityResult. LONG_CLICK_FOCUS_NODE_HREF
     * is the Message.what that handleHandlerMessage switches on.
     */
    public static final int SHOW_EXTERNAL_BROWSER = 3;
    public static final int SHOW_FILECHOOSER = 4;
    public static final int LONG_CLICK_FOCUS_NODE_HREF = 101;

    /**
     * Static flag: onCreate sets it true and onDestroy sets it false. Because it is shared by all
     * instances, it shows the most recent create or destroy of any of them.
     */
    public static boolean isAlive = false;

    /**
     * 画像保存実行メソッド
     *
     * @param strImgURL 画像のURL
     */
    private void saveImage(final String strImgURL) {
        // 画像保存確認ダイアログ表示
        AlertDialog.Builder builder1 = null;
        // Only one of the two builders is created. The null check on builder1 below selects the
        // matching branch.
        androidx.appcompat.app.AlertDialog.Builder builder2 = null;
        if (MyAlertDialog.useFrameworkDialog) {
            // native dialog(alias framework dialog)
            builder1 = new AlertDialog.Builder(this);
        } else {
            builder2 = new androidx.appcompat.app.AlertDialog.Builder(this);
        }

        // One listener serves both dialog styles. Only the positive button starts the dump task,
        // and the negative button has a null listener, so it just closes the dialog.
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The image URL comes straight from the long-pressed hit-test result, so the task
                // receives whatever URL the page used for the image.
                ImageLoadDumpTask.startImageLoadDumpTask(BrowserActivity.this,
                        strImgURL);
            }
        };

        if (builder1 != null) {
            builder1.setTitle(R.string.browser_save_image_confirm_title);
            builder1.setMessage(R.string.browser_save_image_confirm_message);
            builder1.setPositiveButton(R.string.browser_dialog_yes, listener);
            builder1.setNegativeButton(R.string.browser_dialog_no, null);
            new MyAlertDialog(builder1.create()).show();
        } else {
            builder2.setTitle(R.string.browser_save_image_confirm_title);
            builder2.setMessage(R.string.browser_save_image_confirm_message);
            builder2.setPositiveButton(R.string.browser_dialog_yes, listener);
            builder2.setNegativeButton(R.string.browser_dialog_no, null);
            new MyAlertDialog(builder2.create()).show();
        }
    }

    /**
     * Menu for a long-pressed link, reached from handleHandlerMessage with the url and title that
     * requestFocusNodeHref put in the message bundle. A null URL shows nothing, because every
     * action needs it.
     */
    private void showWebViewLongClickMenu(final String longTapUrl, final String longTapTitle) {
        if (longTapUrl == null) {
            return;
        }

        AlertDialog.Builder builder1 = null;
        androidx.appcompat.app.AlertDialog.Builder builder4 = null;
        if (MyAlertDialog.useFrameworkDialog) {
            builder1 = new AlertDialog.Builder(this);
        } else {
            builder4 = new androidx.appcompat.app.AlertDialog.Builder(this);
        }

        if (builder1 != null) { 
            builder1.setTitle(R.string.browser_long_click_menu_title);
        } else {
            builder4.setTitle(R.string.browser_long_click_menu_title);
        }

        // The order of items defines the indexes used in the switch below: 0 opens the link here,
        // 1 opens it externally, 2 shares it and 3 cancels. Reordering items requires reordering
        // the cases.
        final ArrayList<IconAlertDialogUtil.IconItem> items = new ArrayList<>();
        items.add(IconUtil.createIconItem(this, R.string.browser_long_click_menu_open,
                EntypoIcon.FORWARD));
        items.add(IconUtil.createIconItem(this, R.string.browser_long_click_menu_open_browser,
                EntypoIcon.FORWARD));
        items.add(IconUtil.createIconItem(this, R.string.browser_long_click_menu_share,
                EntypoIcon.SHARE));
        items.add(IconUtil.createIconItem(this, R.string.browser_long_click_menu_cancel,
                EntypoIcon.BACK));

        // The click handler assumes that the adapter's positions are the indexes in items.
        final ArrayAdapter<IconAlertDialogUtil.IconItem> adapter = DeviceProperties.createAdapter(this, items);

        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int which) {
                // Index 3, the cancel item, has no case, so choosing it only closes the dialog.
                switch(which) {
                case 0:
                    // 開く（自分）
                    final WebView webView = (WebView) findViewById(R.id.web_view);
                    // The link replaces the current page in this WebView, and the previous page
                    // stays in back history.
                    webView.loadUrl(longTapUrl);
                    break;

                case 1:
                    // 開く（外部ブラウザ）
                    try {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(longTapUrl));
                        startActivity(intent);
                    }catch(final Exception e) {
                        MyLog.e(e);
                    }
                    break;

                case 2:
                    // 共有
                    String subject = "";
                    if (longTapTitle != null && longTapTitle.length() > 0) {
                        // タイトル文字列が取得できていれば有効化する
                        if (!longTapTitle.equals(longTapUrl)) {
                            subject = longTapTitle;
                        }
                    }
                    // 共有アプリの一覧を表示
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, longTapUrl);
                    if (subject != null) {
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    }
                    // ACTION_SEND with type text/plain, sent without a chooser wrapper, so the
                    // system picks how the target app is chosen.
                    startActivity(intent);
                    break;
                }
            }
        };

        if (builder1 != null) {
            builder1.setAdapter(adapter, click);
            new MyAlertDialog(builder1.create()).show();
        } else {
            builder4.setAdapter(adapter, click);
            new MyAlertDialog(builder4.create()).show();
        }
    }

    /**
     * Toolbar からのブラウザ共有実行処理
     */
    public void doShareByBrowserForToolbar() {

        AlertDialog.Builder builder1 = null;
        androidx.appcompat.app.AlertDialog.Builder builder2 = null;
        if (MyAlertDialog.useFrameworkDialog) {
            builder1 = new AlertDialog.Builder(this);
        } else {
            builder2 = new androidx.appcompat.app.AlertDialog.Builder(this);
        }


        if (builder1 != null) {
            builder1.setTitle(R.string.browser_share_by_browser_confirm_dialog_title);
            builder1.setMessage(R.string.browser_share_by_browser_confirm_dialog_message);
            builder1.setPositiveButton(R.string.browser_dialog_yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doShareByExternalBrowser();
                        }
                    });
            builder1.setNegativeButton(R.string.browser_dialog_no, null);
            new MyAlertDialog(builder1.create()).show();
        } else {
            builder2.setTitle(R.string.browser_share_by_browser_confirm_dialog_title);
            builder2.setMessage(R.string.browser_share_by_browser_confirm_dialog_message);
            builder2.setPositiveButton(R.string.browser_dialog_yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doShareByExternalBrowser();
                        }
                    });
            builder2.setNegativeButton(R.string.browser_dialog_no, null);
            new MyAlertDialog(builder2.create()).show();
        }
    }

    /**
     * Shows the back/forward list as a dialog and jumps to the chosen entry. cancelBackKey is true
     * when a held back key opens it, and that mode resets the activity's back-key flags when the
     * dialog ends; the back button's long-press path passes false.
     */
    public void myShowBrowserHistory(final boolean cancelBackKey) {
        final WebView webView = (WebView) findViewById(R.id.web_view);

        // 読み込み中断
        webView.stopLoading();

        // バックフォワードリスト
        final WebBackForwardList list = webView.copyBackForwardList();

        AlertDialog.Builder builder1 = null;
        androidx.appcompat.app.AlertDialog.Builder builder2 = null;
        if (MyAlertDialog.useFrameworkDialog) {
            builder1 = new AlertDialog.Builder(this);
        } else {
            builder2 = new androidx.appcompat.app.AlertDialog.Builder(this);
        }

        if (builder1 != null) {
            builder1.setTitle(R.string.browser_history);
        } else {
            builder2.setTitle(R.string.browser_history);
        }

        // titleList and historyList run in parallel with the WebView list, so dialog index i is
        // history index i.
        final List<CharSequence> titleList = new ArrayList<CharSequence>();
        final List<String> historyList = new ArrayList<String>();

        // カレント項目
        final int theCurrentIndex = list.getCurrentIndex();
        
        // 履歴項目の調整
        for (int i = 0; i < list.getSize(); ++i) {
            final WebHistoryItem item = list.getItemAtIndex(i);

            final String _url = item.getUrl();
            MyLog.dd(" " + i + " : url[" + _url + "], title[" + item.getTitle() + "]");

            // タイトル項目に表示するタイトルを生成（カレント項目は装飾つける）
            String title = item.getTitle();
            if (theCurrentIndex == i) {
                // The current entry is marked with a ">" prefix. For example, with entries A, B, C
                // and current index 1, the dialog shows A, >B, C.
                title = ">" + title;
            }
            
            titleList.add(title);
            historyList.add(_url);
        }

        MyLog.d("array size: " + titleList.size());

        // ダイアログ生成
        final CharSequence[] array = titleList.toArray(new CharSequence[0]);

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            public void onClick(final DialogInterface dialog, final int which) {
                if (cancelBackKey) {
                    _lastBackKeyDown = false;
                    _lastBackKeyDownAt = System.currentTimeMillis();
                    _showingHistoryMenu = false;
                }
                
                // 戻る or 進む
                final int steps = which - theCurrentIndex;
                if (steps != 0) {
                    webView.goBackOrForward(steps);
                }
            }
        };

        if (builder1 != null) {
            builder1.setItems(array, listener);

            // The dialog opens while the back key is still held, so the release of that same press
            // would otherwise close it at once. setCancelable(false) stops the default back
            // handling, and the key listener only dismisses on a back down after a back up has
            // been seen.
            if (cancelBackKey) {
                // 端末のBackキーでキャンセル可能に
                builder1.setCancelable(false);

                builder1.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    private boolean cancelable = false;
                    @Override
                    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                        // The first back up is the release of the press that opened the dialog. It
                        // is consumed and only arms the dismissal.
                        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                            MyLog.dd("set cancelable");
                            cancelable = true;
                            return true;
                        } else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                            if (cancelable) {
                                MyLog.dd("dismiss me");

                                dialog.dismiss();

                                // While the dialog has focus, the activity's onKeyUp does not see
                                // the back key, so the dialog itself clears the back-key flags.
                                // That lets the next back press in the activity start fresh.
                                _lastBackKeyDown = false;
                                _lastBackKeyDownAt = System.currentTimeMillis();
                                _showingHistoryMenu = false;

                                return true;
                            }
                        }
                        return false;
                    }
                });
            }

            new MyAlertDialog(builder1.create()).show();
        } else {
            builder2.setItems(array, listener);

            if (cancelBackKey) {
                // 端末のBackキーでキャンセル可能に
                builder2.setCancelable(false);

                builder2.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    private boolean cancelable = false;
                    @Override
                    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                            MyLog.dd("set cancelable");
                            cancelable = true;
                            return true;
                        } else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                            if (cancelable) {
                                MyLog.dd("dismiss me");

                                dialog.dismiss();

                                _lastBackKeyDown = false;
                                _lastBackKeyDownAt = System.currentTimeMillis();
                                _showingHistoryMenu = false;

                                return true;
                            }
                        }
                        return false;
                    }
                });
            }

            new MyAlertDialog(builder2.create()).show();
        }
    }

    /**
     * ブラウザ起動用 Intent を作成します。
     *
     * @param context
     * @param url 開きたい URL
     * @return Intent
     */
    public static Intent createIntent(final Context context, final String url) {
        // The extra key "LOCATION" must match what onCreate reads from the bundle.
        final Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("LOCATION", url);
        return intent;
    }

    /**
     * ブラウザ起動用 Intent を作成します。
     *
     * @param context
     * @param url 開きたい URL
     * @param browserUrl ブラウザボタン押下時に起動する URL （未指定なら url の値を使う）
     * @return Intent
     */
    public static Intent createIntent(final Context context, final String url, final String browserUrl) {
        // Adds BROWSER_URL so the toolbar's external action can open a different address than the
        // page shown. A null browserUrl behaves like the one-argument overload.
        final Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("LOCATION", url);
        intent.putExtra("BROWSER_URL", browserUrl);
        return intent;
    }

    /**
     * Resolves the URL at call time and hands it to any app that can view it. A null result does
     * nothing, and failures such as a missing handler are only logged.
     */
    private void doShareByExternalBrowser() {
        // 外部ブラウザで開くを選択した場合
        try {
            String urlString = mBrowserUrl;
            // Null or empty falls back to the page currently shown. Any other value is opened as
            // it is.
            if (mBrowserUrl == null || mBrowserUrl.length() == 0) {
                // WebViewの現URLを取得
                urlString = getCurrentWebViewUrl();
            }
            if (urlString != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                startActivity(intent);
            }
        } catch (Exception e) {
            MyLog.e(e);
        }
    }

    /**
     * Returns the WebView's current URL, or null when there is no page yet or the lookup throws.
     */
    private String getCurrentWebViewUrl() {
        String url = null;
        try {
            final WebView webView = (WebView) findViewById(R.id.web_view);
            url = webView.getUrl();

        } catch (Exception e) {
            MyLog.e(e);
        }
        return url;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {

        // Called once from onCreate after setContentView, so the layout's WebView exists here. The
        // clients set below are cleared again by the delayed destroy in onDestroy.
        final WebView webView = (WebView) findViewById(R.id.web_view);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // キャッシュの消去
        if (isElapsedWebViewCacheDaysLimit()) {
            // clearCache(true) also removes cached files on disk, not only memory, and runs at
            // most once per seven days as decided by isElapsedWebViewCacheDaysLimit.
            webView.clearCache(true);
        }

        WebSettings webSettings = webView.getSettings();

        // javascript を有効化
        webSettings.setJavaScriptEnabled(true);

        // Geolocation を有効化
        try {
            // webSettings.setGeolocationEnabled(true) をリフレクションで実行
            final Method mSetGeolocationEnabled = WebSettings.class.getMethod("setGeolocationEnabled", new Class[]{ boolean.class });
            // Called through reflection, so a platform without this method ends in the catch, is
            // logged, and the rest of the setup still runs.
            mSetGeolocationEnabled.invoke(webSettings, Boolean.TRUE);
        } catch (final Exception e) {
            MyLog.e(e);
        }

        // UA 偽装
        String userAgent = "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/35.0.1916.153 Safari/537.36";
        // A fixed user-agent string replaces the WebView default for every request this view
        // makes.
        webSettings.setUserAgentString(userAgent);

        // 新たにクライアントを設定
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClientWithGeolocationSupport());

        // Downloads are not handled here. The URL and the MIME type the server reported go to
        // whatever app can view them, and a missing app is only logged.
        webView.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(final String url, final String userAgent,
                                        final String contentDisposition, final String mimetype, final long contentLength) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (final Exception e) {
                    MyLog.e(e);
                }
            }
        });
        
        // ズームボタン（内部ズーム）を出す
        WebSettings settings = webView.getSettings();
        // Built-in zoom is enabled here and turned off again in onDestroy before the WebView is
        // destroyed.
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        
        // ロングクリック可能に
        webView.setLongClickable(true);
        webView.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(final View v) {
                // The hit-test result describes what is under the most recent touch, so the type
                // decides between the link menu, the save-image dialog or only logging.
                final WebView.HitTestResult result = webView.getHitTestResult();
                final int type = result.getType();
                switch (type) {
                case WebView.HitTestResult.EDIT_TEXT_TYPE:// 9
                    final String text = result.getExtra();
                    MyLog.d("long tap text : " + (text != null ? text : "null"));
                    break;
                case WebView.HitTestResult.ANCHOR_TYPE:// 1
                case WebView.HitTestResult.IMAGE_ANCHOR_TYPE:// 6
                case WebView.HitTestResult.SRC_ANCHOR_TYPE:// 7
                case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:// 8
                    // リンクと画像
                    final Message msg = mHandler.obtainMessage(LONG_CLICK_FOCUS_NODE_HREF);
                    webView.requestFocusNodeHref(msg);
                    break;
                case WebView.HitTestResult.IMAGE_TYPE:// 5
                    final String url = result.getExtra();
                    if (url == null) {
                        // 画像要素の URL が取れないので保存ダイアログは出さない
                        Toast.makeText(BrowserActivity.this, R.string.browser_cannot_specify_the_tapped_image, Toast.LENGTH_LONG).show();
                        // Returning false on every path lets the WebView's own long-press handling
                        // still run.
                        return false;
                    }
                    MyLog.d("long tap url : " + url);
                    saveImage(url);
                    break;
                default:
                    final String url2 = result.getExtra();
                    MyLog.d("long tap [" + result.getType() + "] : " + (url2 != null ? url2 : "null"));
                    break;
                }

                return false;
            }
            
        });
    }

    /**
     * Returns true at most once per seven days and records the time whenever it does. The first
     * call only stores the current time and returns false, so no cache is cleared on first use.
     */
    private boolean isElapsedWebViewCacheDaysLimit() {
        // Preferences
        final SharedPreferences pref = TPConfig.getSharedPreferences(this);

        // The stored value is seconds since the epoch, kept as an int, and 0 means nothing has
        // been stored yet.
        final int lastClearedInt = pref.getInt("WebviewLastCacheCleared", 0);
        final long now = System.currentTimeMillis() / 1000;

        MyLog.dd("isElapsedWebViewCacheDaysLimit: now[" + now + "], last[" + lastClearedInt + "]");

        if (lastClearedInt == 0) {
            // 初回
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("WebviewLastCacheCleared", (int) now);
            // commit() writes synchronously, so the new time is stored before the cache is cleared
            // in initWebView.
            editor.commit();

            MyLog.d("isElapsedWebViewCacheDaysLimit: first, saved.");
        } else if (now - lastClearedInt > 24 * 60 * 60 * 7) {
            // 1週間経過
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("WebviewLastCacheCleared", (int) now);
            editor.commit();

            MyLog.d("isElapsedWebViewCacheDaysLimit: elapsed, saved.");
            return true;
        } else {
            MyLog.d("isElapsedWebViewCacheDaysLimit: not elapsed.");
        }

        return false;
    }

    /**
     * Null is not refused. The match is a case-insensitive test of the "file:" scheme prefix.
     */
    private boolean isInvalidFileSchemeUrl(final String url) {
        if (url != null) {
            // ローカル参照は無効
            return url.regionMatches(true, 0, "file:", 0, 5);
        }
        return false;
    }

    /**
     * Entry point for the data-URI path in onCreate. It only logs and delegates, so both startup
     * paths load mLocation as it is at run time.
     */
    private void loadInitialDataFromIntent() {
        MyLog.d("load from intent(in):" + mLocation);

        loadInitialPageFromResponseTextOrUrl();
    }

    @SuppressLint("NewApi")
    private void loadInitialPageFromResponseTextOrUrl() {
        MyLog.d("loadInitialPageFromResponseTextOrUrl : " + mLocation);

        final WebView webView = (WebView) findViewById(R.id.web_view);

        // location を WebView で読み込む
        webView.loadUrl(mLocation);
    }

    private void moveToBottomOfWebView() {
        final WebView webView = (WebView) findViewById(R.id.web_view);
        // true jumps to the very end of the page instead of moving one screen. pageUp(true) below
        // does the same for the top.
        webView.pageDown(true);
    }

    private void moveToTopOfWebView() {
        final WebView webView = (WebView) findViewById(R.id.web_view);
        webView.pageUp(true);
    }

    /**
     * A short back press goes back one history entry when the WebView can. Otherwise the activity
     * finishes with RESULT_OK, so the first page's back press leaves the browser.
     */
    private void myGoBack() {
        MyLog.dd("myGoBack start");

        final WebView webView = (WebView) findViewById(R.id.web_view);

        if (webView != null && webView.canGoBack()) {
            MyLog.dd("=> WebView.goBack");

            // 読み込み中断
            webView.stopLoading();

            // バックフォワードリスト
            final WebBackForwardList list = webView.copyBackForwardList();
            MyLog.dd(" currentIndex [" + list.getCurrentIndex() + "]");

            // 履歴を戻る
            webView.goBack();

            MyLog.dd(" url backed [" + webView.getUrl() + "]");
            
        } else {
            MyLog.dd("=> finish");
            // 自身を終了
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Stores a one-shot scroll target. The next onPageFinished posts a scroll to (x, y) after
     * delayTime ms and clears the flag; onRestoreInstanceState uses 500 ms.
     */
    private void reserveRestoreScrollPosAtNextLoaded(final int x, final int y, final int delayTime) {
        mRestoreScrollPosAtNextLoaded = true;
        mRestoreScrollPosX = x;
        mRestoreScrollPosY = y;
        mRestoreScrollPosDelayTime = delayTime;

        MyLog.dd("位置復帰予約 : [" + mRestoreScrollPosX+ "," + mRestoreScrollPosY + "][" + mRestoreScrollPosDelayTime + "ms]");
    }

    public class MyWebViewClient extends WebViewClient {

        @Override
        public void onLoadResource(final WebView view, final String url) {
            MyLog.dd("onLoadResource:[" + url + "]");

            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            MyLog.d("onPageFinished : [" + url + "]");
            
            // loadingWebView is set true in onPageStarted and false here, so it tracks whether a
            // page load is in progress.
            loadingWebView = false;
            
            setProgressBarVisibility(false);

            // スクロール位置の復元
            if (mRestoreScrollPosAtNextLoaded) {
                // The position is copied into finals so the delayed runnable scrolls to the values
                // reserved now, even if a later reservation changes the fields.
                final int x = mRestoreScrollPosX;
                final int y = mRestoreScrollPosY;

                MyLog.d("WebView スクロール位置の復元" + "[" + x + ", " + y + "], waiting...");
                // Post message for fixing scroll position
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        MyLog.d("WebView スクロール位置の復元" + "[" + x + ", " + y + "]");

                        // 復元
                        final WebView webView = (WebView) findViewById(R.id.web_view);
                        // The view is looked up again when the delay ends because the activity may
                        // have been torn down meanwhile. Any Throwable from scrollTo is only
                        // logged.
                        if (webView != null) {
                            try {
                                webView.scrollTo(x, y);
                            } catch (Throwable e) {
                                MyLog.w(e);
                            }
                        }
                    }
                }, mRestoreScrollPosDelayTime);

                // Clearing the flag makes restoration happen only on the first page finished after
                // a reservation, so later navigation keeps its own scroll position.
                mRestoreScrollPosAtNextLoaded = false;
            }
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            MyLog.d("onPageStarted : [" + url + "]");

            // The bar starts indeterminate until MyWebChromeClient.onProgressChanged reports a
            // percentage and switches it to determinate.
            setProgressBarVisibility(true);
            setProgressBarIndeterminate(true);
            
            loadingWebView = true;
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            MyLog.w("onReceivedError:[" + errorCode + "][" + description + "][" + failingUrl + "]");

            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB_MR1)
        @Override
        public void onReceivedLoginRequest(final WebView view, final String realm, final String account, final String args) {
            MyLog.w("onReceivedLoginRequest:[" + realm + "]");
            super.onReceivedLoginRequest(view, realm, account, args);
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            MyLog.w("onReceivedSslError:" + error.toString());

            // SSL エラーは中断
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            MyLog.d("shouldOverrideUrlLoading : [" + url + "]");
            
            // Returning false lets the WebView load the URL itself. Only file: URLs return true,
            // which drops the navigation without loading anything.
            if (url == null) {
                return false;
            }

            if (isInvalidFileSchemeUrl(url)) {
                MyLog.w("refuse invalid url[" + url + "]");

                // 明示的に拒否
                return true;
            }
            return false;
        }

    }

    @SuppressLint("NewApi")
    public class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(final WebView view, final int newProgress) {
            super.onProgressChanged(view, newProgress);

            // The WebView reports 0–100, and the window progress bar spans 0–10000, so 45 becomes
            // 4500.
            setProgressBarIndeterminate(false);
            setProgress(newProgress * 100);
        }

        @Override
        public void onReceivedTitle(final WebView view, final String title) {
            super.onReceivedTitle(view, title);

            if (view != null) {
                // A page title equal to the literal "title" is ignored and the previous activity
                // title is kept. Any other title, including an empty one, replaces it.
                if ("title".equals(title)) {
                    // "title" の場合はセットしない
                } else {
                    setTitle(title);
                }
            }
        }

        public void onSelectionStart(final WebView view) {
        }

        /**
         * The one- and two-argument forms funnel into the three-argument form. acceptType and
         * capture are not passed along, so the chooser always asks for images.
         */
        public void openFileChooser(final ValueCallback<Uri> uploadMsg) {
            MyLog.dd("MyWebChromeClient.openFileChooser(1)");
            openFileChooser(uploadMsg, "");
        }

        public void openFileChooser(final ValueCallback<Uri> uploadMsg, final String acceptType) {
            MyLog.dd("MyWebChromeClient.openFileChooser(2)");
            openFileChooser(uploadMsg, "", "");
        }


        public void openFileChooser(final ValueCallback<Uri> uploadMsg, final String acceptType, final String capture){
            MyLog.dd("MyWebChromeClient.openFileChooser(3)");
            // The callback is stored before the chooser starts, because the answer arrives later
            // in onActivityResult under request code SHOW_FILECHOOSER.
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            BrowserActivity.this.startActivityForResult(Intent.createChooser(i, "Image Browser"), SHOW_FILECHOOSER);
        }
    }

    public class MyWebChromeClientWithGeolocationSupport extends MyWebChromeClient {

        @SuppressLint("NewApi")
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // 位置情報の利用可否をユーザーに確認する
            final DialogInterface.OnClickListener allow = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.invoke(origin, true, false);
                }
            };
            final DialogInterface.OnClickListener deny = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.invoke(origin, false, false);
                }
            };
            final DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    callback.invoke(origin, false, false);
                }
            };
            final String message = "Allow this site to access your location?";

            if (MyAlertDialog.useFrameworkDialog) {
                final AlertDialog.Builder builder1 = new AlertDialog.Builder(BrowserActivity.this);
                builder1.setTitle(origin);
                builder1.setMessage(message);
                builder1.setPositiveButton(R.string.browser_dialog_yes, allow);
                builder1.setNegativeButton(R.string.browser_dialog_no, deny);
                builder1.setOnCancelListener(cancel);
                new MyAlertDialog(builder1.create()).show();
            } else {
                final androidx.appcompat.app.AlertDialog.Builder builder2 =
                        new androidx.appcompat.app.AlertDialog.Builder(BrowserActivity.this);
                builder2.setTitle(origin);
                builder2.setMessage(message);
                builder2.setPositiveButton(R.string.browser_dialog_yes, allow);
                builder2.setNegativeButton(R.string.browser_dialog_no, deny);
                builder2.setOnCancelListener(cancel);
                new MyAlertDialog(builder2.create()).show();
            }
        }
    }

    /**
     * Static handler holding only a weak reference, so queued messages do not keep the activity
     * reachable. A message arriving after the activity is collected is dropped.
     */
    public static class MyHandler extends Handler {
        public final WeakReference<BrowserActivity> mRefContext;
        public MyHandler(final BrowserActivity context) {
            mRefContext = new WeakReference<BrowserActivity>(context);
        }

        @Override
        public void handleMessage(final Message msg) {
            if (msg == null) {
                return;
            }

            if (mRefContext == null) return;
            final BrowserActivity activity = mRefContext.get();
            if (activity != null) {
                activity.handleHandlerMessage(msg);
            }
        }
    }
    /**
     * Shared by the long-click link lookup, the delayed initial loads in onCreate, scroll
     * restoration and the delayed WebView destroy in onDestroy.
     */
    public final Handler mHandler = new MyHandler(this);

    /**
     * Only LONG_CLICK_FOCUS_NODE_HREF is acted on. Messages with another what value, or with no
     * data bundle, are ignored.
     */
    public void handleHandlerMessage(final Message msg) {
        final Bundle bundle = msg.getData();
        if (bundle == null) return;

        switch(msg.what) {
        case LONG_CLICK_FOCUS_NODE_HREF:
            // The url or title can be null when the pressed node has no href or title.
            // showWebViewLongClickMenu returns early on a null url.
            final String url = (String)bundle.get("url");
            final String title = (String)bundle.get("title");
            MyLog.d("long tap url : " + (url != null ? url : "null"));

            showWebViewLongClickMenu(url, title);
            break;
        }
    }
    
    /**
     * Does nothing if the layout has no WebView. Otherwise it reloads the current entry.
     */
    public void doReload() {
        final WebView webView = (WebView) findViewById(R.id.web_view);
        if (webView == null) {
            return;
        }

        webView.reload();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        MyLog.dd("BrowserActivity#onActivityResult");

        switch (requestCode) {
        case SHOW_FILECHOOSER:
            MyLog.dd("BrowserActivity, FileChooser");

            if (mUploadMessage == null) {
                MyLog.w("no message");
                return;
            }
            
            Uri result = null;
            // A cancelled chooser or a missing result intent leaves result null, and null is still
            // delivered so the page's file input is released.
            if (intent != null && resultCode == Activity.RESULT_OK) {
                result = intent.getData();
            }

            MyLog.dd("[" + result + "]");

            try {
                // onReceiveValue is looked up by reflection with a Uri parameter. A failed lookup
                // or call is logged, and the callback is cleared either way.
                mUploadMessage.getClass().getMethod("onReceiveValue", Uri.class).invoke(mUploadMessage, result);

            } catch (Exception e) {
                MyLog.e(e);
            }

            mUploadMessage = null;
            break;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // The app config and theme are applied before super.onCreate so the window is created with
        // them.
        TPUtil.myInitApplicationConfigForAllView(this);
        TPUtil.mySetTheme(this);

        // Request Feature は super() より前に呼び出す必要がある
        // ProgressBar を有効化
        this.requestWindowFeature(Window.FEATURE_PROGRESS);
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);
        MyLog.d("BrowserActivity#onCreate[" + android.os.Process.myPid() + "]");
        TPUtil.dumpMemoryUsageLog("xgc");

        setContentView(R.layout.activity_browser);

        // isAlive is set before the WebView setup, and early finish() paths below leave it true
        // until onDestroy resets it.
        isAlive = true;

        // WebView に各種設定
        initWebView();

        final ImageButton _btnBack = (ImageButton) findViewById(R.id.back_image_button);
        _btnBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {

                myGoBack();
            }
        });
        
        _btnBack.setLongClickable(true);
        // A long press on the back button opens the history with cancelBackKey false, and
        // returning true keeps the normal click (go back) from also firing.
        _btnBack.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(final View v) {

                // 履歴選択メニューを表示
                myShowBrowserHistory(false);

                // 通常のクリックリスナーを呼び出さない
                return true;
            }
        });

        _btnBack.setContentDescription(getString(R.string.browser_back_button));
        _btnBack.setImageDrawable(IconUtil.createIconDrawable(this, EntypoIcon.BACK));


        // 上へボタン
        final ImageButton btnScrollToTop = (ImageButton) findViewById(R.id.scroll_to_top_button);
        btnScrollToTop.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                moveToTopOfWebView();
            }
        });
        btnScrollToTop.setContentDescription(getString(R.string.browser_scroll_to_top_button));
        btnScrollToTop.setImageDrawable(IconUtil.createIconDrawable(this, EntypoIcon.UP));

        // 下へボタン
        final ImageButton btnScrollToBottom = (ImageButton) findViewById(R.id.scroll_to_bottom_button);
        btnScrollToBottom.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                moveToBottomOfWebView();
            }
        });
        btnScrollToBottom.setContentDescription(getString(R.string.browser_scroll_to_bottom_button));
        btnScrollToBottom.setImageDrawable(IconUtil.createIconDrawable(this, EntypoIcon.DOWN));

        // Reload ボタン
        final ImageButton btnReload = (ImageButton) findViewById(R.id.reload_button);
        btnReload.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                doReload();
            }
        });
        btnReload.setContentDescription(getString(R.string.browser_reload_button));
        btnReload.setImageDrawable(IconUtil.createIconDrawable(this, FontAwesomeIcon.REFRESH));

        // Open Browser ボタン
        final ImageButton btnOpenBrowser = (ImageButton) findViewById(R.id.open_browser_button);
        btnOpenBrowser.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                doShareByBrowserForToolbar();
            }
        });
        btnOpenBrowser.setContentDescription(getString(R.string.browser_open_browser_button));
        btnOpenBrowser.setImageDrawable(IconUtil.createIconDrawable(this, EntypoIcon.FORWARD));

        // タイトル初期化
        setTitle("");

        // intentから情報の取り出し
        final Bundle bundle = getIntent().getExtras();
        // Default location used only when the intent has no extras bundle. With a bundle, LOCATION
        // overwrites it, and a data URI overwrites it again further down.
        mLocation = "http://www.twitter.com";
        if (bundle != null) {
            mLocation = bundle.getString("LOCATION");
            // A file: location ends the activity before any title or load is set up, so local
            // files are never shown through the extras path.
            if (isInvalidFileSchemeUrl(mLocation)) {
                // ローカル参照は無効
                MyLog.w("refuse invalid url[" + mLocation + "]");
                finish();
                return;
            }
            MyLog.dd("url[" + mLocation + "]");

            mBrowserUrl = bundle.getString("BROWSER_URL");
            MyLog.dd("browserUrl[" + mBrowserUrl + "]");

            // 元のタイトルを保持しておく
            mOriginalTitle = bundle.getString("TITLE");
            MyLog.dd("original title: " + mOriginalTitle);
            setTitle(mOriginalTitle);
        
            // The load is posted with a 100 ms delay and reads mLocation when it runs. If the
            // intent also carries a data URI, mLocation is replaced first, so this load uses that
            // URI.
            if (savedInstanceState == null) {
                // 状態復元でない場合のみインテントで指定された URL を読み込む
                mHandler.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        loadInitialPageFromResponseTextOrUrl();
                    }
                }, 100);
            }
        }
        
        // On recreation onRestoreInstanceState runs after onCreate and restores the WebView
        // history, so no fresh load is started here.
        if (savedInstanceState != null) {
            // onRestoreInstanceState で復元済み
            return;
        }

        // Uri からの取り出し
        final Uri uri = getIntent().getData();
        if (uri != null) {
            // WebViewで読み込み
            mLocation = uri.toString();
            if (isInvalidFileSchemeUrl(mLocation)) {
                // ローカル参照は無効
                MyLog.w("refuse invalid url[" + mLocation + "]");
                finish();
                return;
            }
            MyLog.dd("url[" + mLocation + "]");

            // Posted 10 ms later, this runs before the 100 ms load from the extras path when both
            // are present, and both then load the same mLocation.
            mHandler.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    loadInitialDataFromIntent();
                }
            }, 10);
        }
    }

    @Override
    public void onDestroy() {
        MyLog.d("BrowserActivity#onDestroy[" + android.os.Process.myPid() + "]");
        // 破棄
        final WebView webView = (WebView) findViewById(R.id.web_view);

        // 先回りしてViewを不可視化
        webView.setVisibility(View.GONE);

        // 読み込み中断
        webView.stopLoading();
        
        // webView.destroy() の前に setBuiltInZoomControls(false) すること
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(false);

        // ズームコントロールのタイムアウト待ち時間 + 1sec. 後に destroy を呼び出す
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    webView.clearHistory();

                    // The clients are detached before destroy so no callback reaches this finished
                    // activity. Any Throwable in the sequence is only logged.
                    webView.setWebChromeClient(null);
                    webView.setWebViewClient(null);

                    webView.destroyDrawingCache();
                    webView.destroy();
                    MyLog.d("WebView.destroy called");

                } catch (Throwable e) {
                    MyLog.e(e);
                }
            }
            
        }, ViewConfiguration.getZoomControlsTimeout() + 1000);

        super.onDestroy();

        isAlive = false;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Key repeats keep arriving here while back is held. The first sets the flag and the
            // time, and later repeats measure the hold time.
            final long now = System.currentTimeMillis();
            if (!_lastBackKeyDown) {
                MyLog.dd("back keydown");
                _lastBackKeyDown = true;
                _lastBackKeyDownAt = System.currentTimeMillis();
            } else {
                final long elapsed = now - _lastBackKeyDownAt;
                final long timeout = ViewConfiguration.getLongPressTimeout();
                MyLog.dd("elapsed time: " + elapsed + "ms, timeout:" + timeout + "ms");

                // Example: with a 500 ms long-press timeout, a repeat 520 ms after the first down
                // opens the history once. _showingHistoryMenu stops further repeats from opening
                // it again and stops onKeyUp from going back.
                if (elapsed >= timeout && !_showingHistoryMenu) {
                    // 履歴選択メニューを表示
                    myShowBrowserHistory(true);
                    _showingHistoryMenu = true;
                }
            }
            // The back key is always consumed here, so the default back behaviour never finishes
            // the activity directly; myGoBack decides that.
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A release counts as a short press only if this activity saw the down and no history
            // dialog was opened during it.
            if (_lastBackKeyDown) {
                if (!_showingHistoryMenu) {
                    myGoBack();
                }
            }
            _lastBackKeyDown = false;
            return true;
        }
        
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onLowMemory() {
        MyLog.dd("BrowserActivity#onLowMemory()");

        // 画像キャッシュをクリア
        ImageCache.clear();

        super.onLowMemory();
    }

    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        long startTime = System.currentTimeMillis();

        MyLog.d("BrowserActivity: onRestoreInstanceState");

        // Keys match onSaveInstanceState. LOCATION and TITLE overwrite the fields only when
        // present, while BROWSER_URL is assigned even when absent, leaving null.
        final String location = savedInstanceState.getString("LOCATION");
        if (location != null) {
            mLocation = location;
        }
        mBrowserUrl = savedInstanceState.getString("BROWSER_URL");
        final String originalTitle = savedInstanceState.getString("TITLE");
        if (originalTitle != null) {
            mOriginalTitle = originalTitle;
        }

        final WebView webView = (WebView) findViewById(R.id.web_view);
        // restoreState rebuilds the back/forward list saved by saveState, and the WebView loads
        // its current entry again.
        webView.restoreState(savedInstanceState);

        // スクロール位置の復元
        reserveRestoreScrollPosAtNextLoaded(
                savedInstanceState.getInt("SCROLL_X", 0),
                savedInstanceState.getInt("SCROLL_Y", 0), 500);

        MyLog.dWithElapsedTime("onRestoreInstanceState done [{elapsed}ms]", startTime);
    }

    @Override
    public void onResume() {
        super.onResume();
        MyLog.d("BrowserActivity#onResume() start[" + android.os.Process.myPid() + "]");
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        MyLog.d("BrowserActivity: onSaveInstanceState");

        // 復元に必要な状態の保存
        outState.putString("LOCATION", mLocation);
        // BROWSER_URL is stored only when non-null, so onRestoreInstanceState reads null for it
        // when it was never set.
        if (mBrowserUrl != null) {
            outState.putString("BROWSER_URL", mBrowserUrl);
        }
        outState.putString("TITLE", mOriginalTitle);

        final WebView webView = (WebView) findViewById(R.id.web_view);
        if (webView != null) {
            // saveState writes the WebView's history into the same bundle, so none of its keys may
            // clash with LOCATION, BROWSER_URL, TITLE, SCROLL_X or SCROLL_Y.
            webView.saveState(outState);

            // スクロール位置の保存
            final int scrollX = webView.getScrollX();
            final int scrollY = webView.getScrollY();
            outState.putInt("SCROLL_X", scrollX);
            outState.putInt("SCROLL_Y", scrollY);
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        MyLog.dd("BrowserActivity#onWindowFocusChanged(hasFocus=" + (hasFocus ? "true" : "false") + ")");

        MyLog.dd(" skip for ics or newers");
        // TPUtil.updateWebViewResumeState is called only when focus is gained. Losing focus passes
        // straight to the superclass.
        if (hasFocus){
            final WebView webView = (WebView) findViewById(R.id.web_view);
            TPUtil.updateWebViewResumeState(webView, hasFocus);
        }
        
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * {@inheritDoc}
     *
     * <p>cursor が null の場合は IllegalStateException を投げます。</p>
     */
    @Override
    public void startManagingCursor(Cursor c) {
        if (c == null) {
            throw new IllegalStateException("cannot manage cursor: cursor == null");
        }

        super.startManagingCursor(c);
    }
}
