/*
 * Holds the app's settings as public static fields that other code reads directly; load fills them
 * from the SharedPreferences store and save writes a subset of them back. Until load runs, every
 * field keeps its declared initializer. getSharedPreferences picks the store, which is either a
 * named test file or the default preferences. Some getters read a single key on demand instead of
 * caching it in a field. Mute lists are stored as comma-joined strings and tap menu assignments as
 * a JSON array, and save ends by telling BackupManager that backed-up data has changed.
 */
package com.zenratia;

import android.annotation.SuppressLint;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;

import androidx.preference.PreferenceManager;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.atermenji.android.iconicdroid.icon.FontAwesomeIcon;
import com.atermenji.android.iconicdroid.icon.Icon;
import com.zenratia.util.AccountUtil;
import com.zenratia.util.ProfileImageUtil;
import com.zenratia.util.StorageUtil;
import com.zenratia.util.TPUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Zenratia 設定。
 */
public class TPConfig {

	// configファイル上のキー
	public static final String CONFIG_KEY_FONT_SIZE_LIST = "FontSize";
	/**
	 * Stored with putInt and read with getInt, so this key must hold an int; the defaults passed
	 * to getInt are the field's current value.
	 */
	public static final String CONFIG_KEY_TOOLBAR_HEIGHT = "ToolbarHeight";

	// デバッグモード
	public static final String CONFIG_KEY_DEBUG_MODE = "DebugMode";

	/**
	 * getLastRevision and saveLastRevision are the only readers and writers of this key.
	 */
	public static final String CONFIG_KEY_LAST_REVISION = "LastRevision";

	// アプリのテーマ
	public static int theme = android.R.style.Theme_Light;

	// レイヤー種別の変更
	public static boolean disableHardwareLayer = false;

	// IPv4 or IPv6
	public static boolean preferIPv4 = false;

	// フォントサイズ [percent]
	public static int fontSizeList = 100;

	// ツールバーの高さ
	public static int toolbarHeight = 38;

	// 画像キャッシュの削除日数
	public static int imageCacheDurationDay = 7;

	// キャッシュに保持するレコード数 (ホームやメンションの場合)
	public static int saveRecordCountForTimeline = 500;

	// キャッシュに保持するレコード数 (ユーザタイムラインや検索など)
	public static int saveRecordCountWithoutTimeline = 300;

	// TL自動更新間隔 [sec]
	public static int tabAutoReloadIntervalSec = 180;

	// 画像クリック時アルファアニメーション
	public static boolean useImageAlphaAnimation = false;

	/**
	 * Has no initializer, so it starts false, and load does not assign it.
	 */
	public static boolean useRawDataStoreRealm;

	// デバッグダンプ
	public static boolean enableDebugDump;

	// ピンチインアウト機能
	public static boolean enablePinchZoom = true;

	// タブアイコン表示
	public static boolean showTabIcon = true;

	// ツイート前のお知らせダイアログ
	public static boolean showTweetConfirmDialog = true;

	// RTお知らせダイアログ
	public static boolean showRtConfirmDialog = true;

	// Favoriteお知らせダイアログ
	public static boolean showFavoriteConfirmDialog = false;

	// AutoPager
	public static boolean useAutoPager = true;
	
	// 戻るキーでタイムラインに戻る
	public static boolean useBackToTimeline = true;

	// ユーザID非表示
	public static ArrayList<String> muteUsers = new ArrayList<>();
	// 上記の高速検索用
	public static HashSet<String> muteUsersSet = new HashSet<String>();

	// クライアント非表示
	public static ArrayList<String> muteClients = new ArrayList<String>();

	// 非表示にする単語
	public static ArrayList<String> muteWords = new ArrayList<String>();

	// 高速スクロール
	public static boolean enableFastScroll = false;

	// サムネイルサイズ
	public static int thumbnailSizeDip = Integer.parseInt("48");

	// サムネイル品質
	public static ProfileImageUtil.ThumbnailQuality thumbnailQuality = ProfileImageUtil.ThumbnailQuality.NORMAL;

	// 行間
	public static int lineSpacing = 0;

	// 添付写真サイズ
	public static int photoSizePercent = Integer.parseInt("50");

	// 引用ツイートのフォーマット設定
	public static String quoteTweetType = "QuoteTweet";

	// ユーザストリームのアニメーション種別
	public static String userStreamAnimationType = "Default";

	// タイトルにレートリミット表示
	public static boolean showRateLimitOnTitle = false;

	// 起動時自動ロード
	public static boolean autoLoadAtStartup = true;

	// タイトルにアカウント表示
	public static boolean showAccountOnTitle = true;

	// タイトルにユーザ＠アカウント表示
	public static boolean showAccountNameOnTitle = false;

	// タイトル右側に未読数表示
	public static boolean showUnreadCountOnRightOfTitle = false;

	// ツールバーの自動非表示
	public static boolean enableAutoHideToolbar = true;

	// ユーザストリーム : 自動スクロール
	public static boolean autoScrollOnUserStreamNewStatus = false;

	// ユーザストリームの自動スクロールボタン表示
	public static boolean showUserStreamAutoScrollButton = true;

	// ユーザストリームの自動スクロールON/OFF
	public static boolean autoSwitchUserStreamScrolling = true;

	// ユーザストリームの画面On
	public static boolean keepScreenOnUserStream = true;

	// 既読マーク : タイムライン表示で既読に設定
	public static boolean setReadAfterShown = false;

	// 残りのツイート文字数表示
	public static boolean showRemainTweetLength = true;

	// Mastodonの画像URLはHTTPSで
	public static boolean useTwitterMediaURLHttps = true;

	// ダイアログのスタイル設定
	public static boolean useMaterialDesignDialog = true;
	/**
	 * pull-to-refresh enable flag; load reads it from "EnablePullToRefresh".
	 */
	public static boolean enablePullToRefresh = true;
	/**
	 * Read by load from "ShowReplyUserThumbnail", with true as the fallback.
	 */
	public static boolean showReplyUserThumbnail = true;

	// 名前行の折り返し
	public static boolean wrapNameLine = true;

	// 機能ボタンの色
	public static int funcColorTwitterAction = Color.argb(0xFF, 0x7B, 0xB0, 0x26);

	/**
	 * These defaults match the fallbacks load passes to getInt, so a missing key leaves the field
	 * unchanged in effect.
	 */
	public static int funcColorTwitterActionDelete = Color.argb(0xFF, 0xFF, 0x44, 0x44);
	public static int funcColorStreaming = Color.argb(0xFF, 0xF2, 0x73, 0x18);
	public static int funcColorView = Color.argb(0xFF, 0x1A, 0xB0, 0xD6);
	public static int funcColorShare = Color.argb(0xFF, 0xAA, 0x66, 0xCC);
	public static int funcColorConfig = Color.argb(0xFF, 0x14, 0x78, 0xFF);
	/**
	 * load overwrites this one without reading the store: it is chosen from the current theme.
	 */
	public static int funcColorTwiccaDebug = Color.argb(0xFF, 0x20, 0x20, 0x20);

	// フォロー数表示
	public static boolean showFollowCountOnSearchResult = false;
	/**
	 * load reads this from "ShowFollowCountOnTL", separately from the search-result flag.
	 */
	public static boolean showFollowCountOnTL = false;

	// ソースアプリ名称
	public static boolean showSourceApp = true;

	// 相互フォローアイコン
	public static boolean showMutualIcon = false;

	// トレンド検索
	public static boolean openNewActivityForTrendSearch = false;

	// リンクを開く方法
	public static boolean openUrlByTap = true;
	/**
	 * load reads this from "UseChromeCustomTabs", with true as the fallback.
	 */
	public static boolean useChromeCustomTabs = true;

	// 通知設定
	public static boolean useIntervalNotification = false;

	// ツイートフォントサイズ
	public static float tweetFontSize = 100.0F;

	// ツイート投稿後のTL再取得
	public static boolean refreshTimelineAfterTweet = false;

	// ライブツイートモード
	public static boolean liveTweetMode = false;

	// 横断検索サービスのベースURL
	public static String mastodonSearchBaseUrl = "http://mastodonsearch.jp";

	// ツールバーの機能 (設定画面の並び順、6 は非表示)
	public static final int BTN_NEW = 1;
	/**
	 * The toolbarFunctionButtonN fields hold these codes, and BTN_HIDDEN (6) leaves a slot empty.
	 */
	public static final int BTN_SEARCH = 2;
	public static final int BTN_HOME = 3;
	public static final int BTN_NOTIFICATION = 4;
	public static final int BTN_REFRESH = 5;
	public static final int BTN_HIDDEN = 6;
	public static final int BTN_SCROLL_TOP = 7;
	public static final int BTN_SCROLL_BOTTOM = 8;
	public static final int BTN_SHOW_IMAGE_ONLY = 9;

	// ツールバーの機能割り当て
	public static int toolbarFunctionButton1 = 6;
	public static int toolbarFunctionButton2 = 6;
	public static int toolbarFunctionButton3 = 6;
	public static int toolbarFunctionButton4 = 6;
	public static int toolbarFunctionButton5 = 6;
	public static int toolbarFunctionButton6 = 6;
	public static int toolbarFunctionButton7 = 6;

	// ツールバーの色割り当て
	public static int toolbarColorButton1 = Color.argb(0xFF, 0x90, 0x90, 0x90);
	public static int toolbarColorButton2 = Color.argb(0xFF, 0x90, 0x90, 0x90);
	public static int toolbarColorButton3 = Color.argb(0xFF, 0x90, 0x90, 0x90);
	public static int toolbarColorButton4 = Color.argb(0xFF, 0x90, 0x90, 0x90);
	public static int toolbarColorButton5 = Color.argb(0xFF, 0x90, 0x90, 0x90);
	public static int toolbarColorButton6 = Color.argb(0xFF, 0x90, 0x90, 0x90);
	public static int toolbarColorButton7 = Color.argb(0xFF, 0x90, 0x90, 0x90);

	// タップメニューボタン: 数
	public static final int TAP_MENU_BUTTON_COUNT = 7;

	// タップメニューボタン: 機能割り当て
	public static int[] tapMenuButtonFunctions = new int[TAP_MENU_BUTTON_COUNT];

	// タップメニューボタン: 機能割り当て (twiccaプラグインの場合はパッケージ名を設定する)
	public static String[] tapMenuButtonTwiccaPluginPackageNames = new String[TAP_MENU_BUTTON_COUNT];

	// 透明ツールバー
	public static boolean transparentToolbar = false;

	/**
	 * getAssignedCount treats a 0 in tapMenuButtonFunctions as the end of the assigned run, so
	 * assignments are expected to be packed from index 0.
	 */
	public static class TapMenuUtil {
		// タップメニューボタン: 設定済み数
		public static int getAssignedCount() {
			// Scans from the front and stops at the first 0; with the defaults {1,2,3,4,5,0,0} it
			// returns 5, and any entries after that first 0 are not counted.
			for (int i=0; i<tapMenuButtonFunctions.length; i++) {
				if (tapMenuButtonFunctions[i] == 0) {
					return i;
				}
			}

			// Reached only when no entry is 0, so every slot is assigned and the count is the
			// array length, 7.
			return tapMenuButtonFunctions.length;
		}
	}

	// 下部ツールバーの自動非表示
	public static boolean autoHideBottomToolbar = true;

	// 下スクロールで自動非表示
	public static boolean autoHideBottomToolbarWhenScrollingDown = false;

	// GPSでトレンド地取得
	public static boolean useGPSToGetTrendLocation = false;

	// 新着位置 (先頭/最後尾)
	public static boolean showNewMessageFromBottom = true;

	// 言語
	public static String locale = null;

	// 画像URL表示
	public static boolean showImageUrl = false;

	// 絵文字サイズ
	public static String emojiSize = "Medium";
	/**
	 * Not stored under its own key; load derives it from emojiSize.
	 */
	public static boolean showTwitterEmoji = true;

	// 画面の向き
	public static int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	/** プルダウンリフレッシュ : 発火距離 */
	public static int swipeRefreshTriggerDistanceDip = 32;

	/** 
	 * テスト用: 保存ファイル指定
	 * 
	 * null の場合はデフォルトのSharedPreferencesを使う
	 */
	public static String mSharedPreferencesFilenameForTesting = null;

	// NSFWを常に表示
	public static boolean showAlwaysNSFW = false;

	/**
	 * Reads "MastodonInstanceName" on each call and returns null when the key was never stored.
	 */
	public static String getCurrentInstanceName( Context con ) {
		return getSharedPreferences( con ).getString("MastodonInstanceName", null);
	}

	/**
	 * The fallback used by getImageSaveDirectory when no usable stored path exists.
	 */
	static public File getDefaultImageSaveDirectory( Context con ) {
		return StorageUtil.getInternalStorageClassicImageSaveDirectoryAsFile(con);
	}
	static public String getImageSaveDirectory( Context con ) {
		final String path = getSharedPreferences( con ).getString("ImageSaveDirectory", null);
		if( path != null ) {
			if( path.startsWith("content://") ) {
				// SAF の URI
				return path;
			} else {
				final File file = new File(path);
				if( file.exists() ) {
					return path;
				}
			}
		}

		// デフォルトのフォルダを返す
		return getDefaultImageSaveDirectory(con).getAbsolutePath();
	}

	/**
	 * LastRevision取得
	 */
	public static int getLastRevision(Context con, int defaultRev) {
		// Reads from the default preferences directly, not through getSharedPreferences, so the
		// test filename has no effect here.
		return PreferenceManager.getDefaultSharedPreferences(con).getInt(CONFIG_KEY_LAST_REVISION, defaultRev);
	}

	/**
	 * プリファレンスのロード.
	 */
	public static boolean load(Context context) {

		// Every read passes a fallback that is used when the key is absent. A getX call on a key
		// stored with another type throws ClassCastException, and only the colour block below
		// catches it.
		SharedPreferences mPref = getSharedPreferences(context);

		// アプリのテーマ
		final String themeName = mPref.getString("Theme", "Paris");
		// theme must be set before funcColorTwiccaDebug is derived further down, because that step
		// reads it.
		theme = ThemeColor.themeStringToThemeCode(themeName);

		// レイヤー種別の変更
		disableHardwareLayer = mPref.getBoolean("DisableHardwareLayer", false);

		// IPv4 or IPv6
		preferIPv4 = mPref.getBoolean("PreferIPv4Address", false);

		// フォントサイズ [percent]
		fontSizeList = mPref.getInt(CONFIG_KEY_FONT_SIZE_LIST, fontSizeList);

		// 画像クリック時アルファアニメーション
		useImageAlphaAnimation = mPref.getBoolean("UseImageAlphaAnimation", false);

		// ピンチインアウト機能
		enablePinchZoom = mPref.getBoolean("EnablePinchZoom", true);

		// ツイート前のお知らせダイアログ
		showTweetConfirmDialog = mPref.getBoolean("ShowTweetConfirmDialog", true);

		// RTお知らせダイアログ
		showRtConfirmDialog = mPref.getBoolean("ShowRtConfirmDialog", true);

		// Favoriteお知らせダイアログ
		showFavoriteConfirmDialog = mPref.getBoolean("ShowFavoriteConfirmDialog", true);

		// タブアイコン表示
		showTabIcon = mPref.getBoolean("ShowTabIcon", true);

		// タイトルにアカウント表示
		showAccountOnTitle = mPref.getBoolean("ShowAccountOnTitle", true);

		// タイトルにユーザ＠アカウント表示
		showAccountNameOnTitle = mPref.getBoolean("ShowAccountNameOnTitle", false);

		// タイトル右側に未読数表示
		showUnreadCountOnRightOfTitle = mPref.getBoolean("ShowUnreadCountOnRightOfTitle", false);

		// ツールバーの自動非表示
		enableAutoHideToolbar = mPref.getBoolean("EnableAutoHideToolbar", true);

		// デバッグモード
		TkConfig.splitTimeLogEnabled = mPref.getBoolean(CONFIG_KEY_DEBUG_MODE, TkConfig.splitTimeLogEnabled);
		// Both debug flags fall back to their current in-memory value, so an absent key keeps
		// whatever was set before load.
		enableDebugDump = mPref.getBoolean("EnableDebugDump", enableDebugDump);

		// AutoPager
		useAutoPager = mPref.getBoolean("UseAutoPager", true);
		
		// 戻るキーでタイムラインに戻る
		useBackToTimeline = mPref.getBoolean("UseBackToTimeline", true);

		// トレンド検索: 新しい画面で開く
		openNewActivityForTrendSearch = mPref.getBoolean("OpenNewActivityForTrendSearch", false);

		// フォロー数表示 (検索結果/TL)
		showFollowCountOnSearchResult = mPref.getBoolean("ShowFollowCountOnSearchResult", false);
		showFollowCountOnTL = mPref.getBoolean("ShowFollowCountOnTL", false);

		// ソースアプリ名称
		showSourceApp = mPref.getBoolean("ShowSourceApp", true);
		showAlwaysNSFW = mPref.getBoolean("ShowAlwaysNSFW", false);
		showMutualIcon = mPref.getBoolean("ShowMutualIcon", false);

		// 絵文字サイズ
		emojiSize = mPref.getString("EmojiSize", "Medium");
		// Only the exact value "Device" turns the emoji flag off. Any other size, including an
		// unknown string, leaves it on.
		showTwitterEmoji = !"Device".equals(emojiSize);

		// ユーザストリームのアニメーション種別
		userStreamAnimationType = mPref.getString("UserStreamAnimationType", "Default");

		// 高速スクロール
		enableFastScroll = mPref.getBoolean("EnableFastScroll", false);

		// タイトルにレートリミット表示
		showRateLimitOnTitle = mPref.getBoolean("ShowRateLimitOnTitle", false);

		// 起動時自動ロード
		autoLoadAtStartup = mPref.getBoolean("AutoLoadAtStartup", true);

		// リンクを開く方法
		openUrlByTap = mPref.getBoolean("OpenLinkByTap", true);
		useChromeCustomTabs = mPref.getBoolean("UseChromeCustomTabs", true);

		// 通知設定
		useIntervalNotification = mPref.getBoolean("UseIntervalNotification", false);

		// ユーザストリーム : 自動スクロール
		autoScrollOnUserStreamNewStatus = mPref.getBoolean("UserStreamAutoScrollOnNewStatus", false);

		// ユーザストリームの自動スクロールボタン表示
		showUserStreamAutoScrollButton = mPref.getBoolean("ShowUserStreamAutoScrollButton", true);

		// ユーザストリームの自動スクロールON/OFF
		autoSwitchUserStreamScrolling = mPref.getBoolean("UserStreamAutoSwitchScrolling", true);

		// ユーザストリームの画面On
		keepScreenOnUserStream = mPref.getBoolean("UserStreamKeepScreenOn", true);

		// 既読マーク : タイムライン表示で既読に設定
		setReadAfterShown = mPref.getBoolean("SetReadAfterShown", false);

		// 残りのツイート文字数表示
		showRemainTweetLength = mPref.getBoolean("ShowRemainTweetLength", true);

		// 画像はHTTPSで
		useTwitterMediaURLHttps = mPref.getBoolean("UseTwitterMediaURLHttps", true);

		// ダイアログのスタイル設定
		MyAlertDialog.useFrameworkDialog = true;

		// プルダウンリフレッシュ
		enablePullToRefresh = mPref.getBoolean("EnablePullToRefresh", true);

		// リプライ時にユーザサムネイルを表示
		showReplyUserThumbnail = mPref.getBoolean("ShowReplyUserThumbnail", true);

		// 名前行の折り返し
		wrapNameLine = mPref.getBoolean("WrapNameLine", true);

		// ツイート投稿後のTL再取得
		refreshTimelineAfterTweet = mPref.getBoolean("RefreshTimelineAfterTweet", false);

		// ライブツイートモード
		liveTweetMode = mPref.getBoolean("LiveTweetMode", false);

		// 言語
		locale = mPref.getString("locale", null);

		// 引用ツイートのフォーマット設定
		quoteTweetType = mPref.getString("QuoteTweetType", "QuoteTweet");

		// Read as a plain string with no validation; the fallback is the same URL as the field
		// initializer.
		mastodonSearchBaseUrl = mPref.getString("MastodonSearchBaseUrl", "http://mastodonsearch.jp");

		// ツイートフォントサイズ
		{
			// Stored as a string, so it is parsed here. On a NumberFormatException the exception
			// is logged and tweetFontSize keeps its previous value rather than reverting to 100.
			final String s = mPref.getString("TweetFontSize", "100");
			try {
				tweetFontSize = Float.parseFloat(s);
			} catch (NumberFormatException e) {
				MyLog.logException(e);
			}
		}

		// キャッシュに保持するレコード数  [件数]
		saveRecordCountForTimeline = loadIntValueFromStringField(mPref, "SaveRecordCountForTimeline", "500");
		// Both counts go through loadIntValueFromStringField, so a non-numeric stored value falls
		// back to the given default, 500 or 300.
		saveRecordCountWithoutTimeline = loadIntValueFromStringField(mPref, "SaveRecordCountWithoutTimeline", "300");

		// サムネイルサイズ [dp]
		{
			// The stored value packs two settings. The thousands digit selects quality and the
			// remainder modulo 1000 is the size in dp.
			final int defaultThumbSize = 48;
			final int prefThumbSize = loadIntValueFromStringField(mPref, "ThumbSize", "48");

			// サムネイル品質を決定
			ProfileImageUtil.ThumbnailQuality tmpQuality = ProfileImageUtil.ThumbnailQuality.NORMAL;
			// Traces: 3100 gives ORIGINAL and 100 dp; 2064 gives BIGGER and 64 dp; 1048 stays
			// NORMAL with 48 dp; 48 alone gives BIGGER with 48 dp; 32 stays NORMAL with 32 dp.
			if (prefThumbSize >= 1000) {
				// 3000- -> ORIGINAL
				// 2000-2999 -> BIGGER
				// 1000-1999 -> NORMAL
				if (prefThumbSize >= 3000) {
					tmpQuality = ProfileImageUtil.ThumbnailQuality.ORIGINAL;
				} else if (prefThumbSize >= 2000) {
					tmpQuality = ProfileImageUtil.ThumbnailQuality.BIGGER;
				}
			} else if (prefThumbSize >= defaultThumbSize) {
				// 48-999 -> BIGGER
				tmpQuality = ProfileImageUtil.ThumbnailQuality.BIGGER;
			}
			// Quality is assigned to the field only once the branches have settled on a value.
			thumbnailQuality = tmpQuality;

			// サムネイルサイズはdpとして保持する
			int tmpThumbSize = prefThumbSize % 1000;
			// Java's % keeps the sign, so a negative stored value yields a negative size.
			thumbnailSizeDip = tmpThumbSize;
		}

		// 行間
		lineSpacing = loadIntValueFromStringField(mPref, "LineSpacing", "0");

		// 添付写真サイズ
		photoSizePercent = loadIntValueFromStringField(mPref, "PhotoSize", "50");

		// 画面の向き
		screenOrientation = loadIntValueFromStringField(mPref, "ScreenOrientation", "" + ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		// プルダウンリフレッシュ
		swipeRefreshTriggerDistanceDip = loadIntValueFromStringField(mPref, "SwipeRefreshTriggerDistanceDip", "32");

		// ユーザID非表示
		muteUsers.clear();
		// The list and the set are cleared and refilled together, so the set always mirrors the
		// list for fast contains checks.
		muteUsersSet.clear();
		{
			// An empty string means no entries. Without this check, split would yield one
			// empty-string entry.
			final String s = mPref.getString("MuteUsers", "");
			if (s.length() > 0) {
				// String.split drops trailing empty strings but keeps inner ones, so "a,,b" yields
				// "a", "", "b".
				final List<String> list = Arrays.asList(s.split(","));
				muteUsers.addAll(list);
				muteUsersSet.addAll(list);
			}
		}

		// クライアント非表示
		muteClients.clear();
		{
			// Same comma-split format as MuteUsers; no lookup set is kept for clients.
			final String s = mPref.getString("MuteClients", "");
			if (s.length() > 0) {
				final List<String> list = Arrays.asList(s.split(","));
				muteClients.addAll(list);
			}
		}

		// 非表示にする単語
		muteWords.clear();
		{
			final String s = mPref.getString("MuteWords", "");
			if (s.length() > 0) {
				final List<String> list = Arrays.asList(s.split(","));
				// Once all three lists are rebuilt, the next statement evicts the mute cache, so
				// results computed from the old lists are not reused.
				muteWords.addAll(list);
			}
		}
		// ミュート判定のキャッシュをクリア
		AppBase.sMuteStatusIdCache.evictAll();

		// TL自動更新間隔 [sec]
		tabAutoReloadIntervalSec = loadIntValueFromStringField(mPref, "TabReloadIntervalSec2", "180");

		// 機能ボタンの色
		try {
			// These six reads share one try block. If one key holds a non-int and throws
			// ClassCastException, fields assigned before it keep their new values and later ones
			// keep their old values.
			funcColorTwitterAction = mPref.getInt("FuncColorTwact", Color.argb(0xFF, 0x7B, 0xB0, 0x26));
			funcColorTwitterActionDelete = mPref.getInt("FuncColorTwactDelete", Color.argb(0xFF, 0xFF, 0x44, 0x44));
			funcColorStreaming = mPref.getInt("FuncColorStreaming", Color.argb(0xFF, 0xF2, 0x73, 0x18));
			funcColorView = mPref.getInt("FuncColorView", Color.argb(0xFF, 0x1A, 0xB0, 0xD6));
			funcColorShare = mPref.getInt("FuncColorShare", Color.argb(0xFF, 0xAA, 0x66, 0xCC));
			funcColorConfig = mPref.getInt("FuncColorConfig", Color.argb(0xFF, 0x14, 0x78, 0xFF));
		} catch (ClassCastException e) {
			MyLog.logException(e);
		}
		// Chosen from the theme each load instead of being stored, so it follows theme changes.
		funcColorTwiccaDebug = ThemeColor.isLightTheme(theme)
				? Color.argb(0xFF, 0x20, 0x20, 0x20)
				: Color.argb(0xFF, 0xA0, 0xA0, 0xA0);

		// ツールバーの高さ
		toolbarHeight = mPref.getInt(CONFIG_KEY_TOOLBAR_HEIGHT, toolbarHeight);

		// ツールバーの機能割り当て
		toolbarFunctionButton1 = mPref.getInt("ToolbarFunctionButton1", 1);
		// With nothing stored, buttons 1 to 5 get BTN_NEW to BTN_REFRESH and buttons 6 and 7 get
		// BTN_HIDDEN, unlike the field initializers, which are all 6.
		toolbarFunctionButton2 = mPref.getInt("ToolbarFunctionButton2", 2);
		toolbarFunctionButton3 = mPref.getInt("ToolbarFunctionButton3", 3);
		toolbarFunctionButton4 = mPref.getInt("ToolbarFunctionButton4", 4);
		toolbarFunctionButton5 = mPref.getInt("ToolbarFunctionButton5", 5);
		toolbarFunctionButton6 = mPref.getInt("ToolbarFunctionButton6", 6);
		toolbarFunctionButton7 = mPref.getInt("ToolbarFunctionButton7", 6);

		// ツールバーの色割り当て
		final int DEFAULT_TOOLBAR_COLOR_BUTTON = Color.argb(0xFF, 0x90, 0x90, 0x90);
		// All seven fall back to the same grey as the field initializers.
		toolbarColorButton1 = mPref.getInt("ToolbarColorButton1", DEFAULT_TOOLBAR_COLOR_BUTTON);
		toolbarColorButton2 = mPref.getInt("ToolbarColorButton2", DEFAULT_TOOLBAR_COLOR_BUTTON);
		toolbarColorButton3 = mPref.getInt("ToolbarColorButton3", DEFAULT_TOOLBAR_COLOR_BUTTON);
		toolbarColorButton4 = mPref.getInt("ToolbarColorButton4", DEFAULT_TOOLBAR_COLOR_BUTTON);
		toolbarColorButton5 = mPref.getInt("ToolbarColorButton5", DEFAULT_TOOLBAR_COLOR_BUTTON);
		toolbarColorButton6 = mPref.getInt("ToolbarColorButton6", DEFAULT_TOOLBAR_COLOR_BUTTON);
		toolbarColorButton7 = mPref.getInt("ToolbarColorButton7", DEFAULT_TOOLBAR_COLOR_BUTTON);

		// タップメニューボタンの機能割り当て
		{
			// initTapMenuButton runs first, so a missing key, a short array or a parse error
			// leaves the defaults in place for any slot not filled from JSON.
			final String json = mPref.getString("TapMenuButtonFunctionsJson", null);

			initTapMenuButton();
			if (json != null) {
				try {
					final JSONArray jsonArray = new JSONArray(json);
					// Reads at most TAP_MENU_BUTTON_COUNT entries, so extra JSON elements are
					// ignored. On a JSONException partway through, slots already read keep their
					// parsed values.
					for (int i = 0; i < jsonArray.length() && i < TAP_MENU_BUTTON_COUNT; i++) {
						final JSONObject item = jsonArray.getJSONObject(i);
						tapMenuButtonFunctions[i] = item.optInt("func", 0);
						// A missing "func" becomes 0, which getAssignedCount treats as unassigned.
						// A missing package name becomes null.
						tapMenuButtonTwiccaPluginPackageNames[i] = item.optString("twicca_plugin_package_name", null);
					}
				} catch (JSONException e) {
					MyLog.logException( e );
				}
			}
		}

		// 透明ツールバー
		TPConfig.transparentToolbar = mPref.getBoolean("TransparentToolbar", false);

		// 下部ツールバーの自動非表示
		autoHideBottomToolbar = mPref.getBoolean("AutoHideBottomToolbar", true);

		// 下スクロールで自動非表示
		autoHideBottomToolbarWhenScrollingDown = mPref.getBoolean("AutoHideBottomToolbarWhenScrollDown", false);

		// GPSでトレンド地取得
		useGPSToGetTrendLocation = mPref.getBoolean("UseGPSToGetTrendLocation", false);

		// 新着位置
		showNewMessageFromBottom = mPref.getBoolean("ShowNewMessageFromBottom", true);

		// 画像URL表示
		showImageUrl = mPref.getBoolean("ShowImageUrl", false);

		// Always returns true; exceptions not caught above propagate instead of producing false.
		return true;
	}

	/**
	 * 設定の保存
	 */
	@SuppressLint("CommitPrefEdits")
	public static boolean save(Context context) {

		// Start time for the elapsed-time debug logs below.
		final long start = System.currentTimeMillis();

		MyLog.debug("config save: start ----------------------------------------");

		// getSharedPreferences returns null only for a null context, and that case returns false
		// before anything is written.
		final SharedPreferences mPref = getSharedPreferences(context);
		if (mPref == null) {
			return false;
		}

		// Only the keys put below are written. Every other key keeps whatever the store already
		// holds, so fields changed in memory but not listed here are not persisted.
		SharedPreferences.Editor editor = mPref.edit();

		// フォントサイズ [percent]
		editor.putInt(CONFIG_KEY_FONT_SIZE_LIST, fontSizeList);

		// 行間
		editor.putString("LineSpacing", "" + lineSpacing);

		// ToolbarHeight
		editor.putInt(CONFIG_KEY_TOOLBAR_HEIGHT, toolbarHeight);

		// ツールバーの機能割り当て
		editor.putInt("ToolbarFunctionButton1", toolbarFunctionButton1);
		editor.putInt("ToolbarFunctionButton2", toolbarFunctionButton2);
		editor.putInt("ToolbarFunctionButton3", toolbarFunctionButton3);
		editor.putInt("ToolbarFunctionButton4", toolbarFunctionButton4);
		editor.putInt("ToolbarFunctionButton5", toolbarFunctionButton5);
		editor.putInt("ToolbarFunctionButton6", toolbarFunctionButton6);
		editor.putInt("ToolbarFunctionButton7", toolbarFunctionButton7);

		// ツールバーの色割り当て
		editor.putInt("ToolbarColorButton1", toolbarColorButton1);
		editor.putInt("ToolbarColorButton2", toolbarColorButton2);
		editor.putInt("ToolbarColorButton3", toolbarColorButton3);
		editor.putInt("ToolbarColorButton4", toolbarColorButton4);
		editor.putInt("ToolbarColorButton5", toolbarColorButton5);
		editor.putInt("ToolbarColorButton6", toolbarColorButton6);
		editor.putInt("ToolbarColorButton7", toolbarColorButton7);

		// タップメニューボタン: 機能割り当て
		{
			// Always writes all seven slots, including unassigned zeros, so a later load restores
			// the same array length.
			final JSONArray jsonArray = new JSONArray();
			try {
				for (int i = 0; i < TAP_MENU_BUTTON_COUNT; i++) {
					final JSONObject item = new JSONObject();
					item.put("func", tapMenuButtonFunctions[i]);
					// Under org.json, putting a null value removes the key, so an empty slot is
					// stored without "twicca_plugin_package_name" and load's optString fallback
					// gives null again.
					item.put("twicca_plugin_package_name", tapMenuButtonTwiccaPluginPackageNames[i]);
					jsonArray.put(item);
				}

				// シリアライズ
				editor.putString("TapMenuButtonFunctionsJson", jsonArray.toString());

			} catch (JSONException e) {
				// If serializing fails, the exception is logged and the key is not written, so the
				// previously stored JSON stays.
				MyLog.logException(e);
			}
		}

		// 透明ツールバー
		editor.putBoolean("TransparentToolbar", transparentToolbar);

		// 下部ツールバーの自動非表示
		editor.putBoolean("AutoHideBottomToolbar", autoHideBottomToolbar);

		// 下スクロールで自動非表示
		editor.putBoolean("AutoHideBottomToolbarWhenScrollDown", autoHideBottomToolbarWhenScrollingDown);

		// GPSでトレンド地取得
		editor.putBoolean("UseGPSToGetTrendLocation", useGPSToGetTrendLocation);

		// デバッグモード
		editor.putBoolean(CONFIG_KEY_DEBUG_MODE, TkConfig.splitTimeLogEnabled);

		// ユーザID非表示
		{
			// Joins entries with commas and no escaping, in the format load splits. An entry that
			// itself contains a comma comes back as two entries.
			final StringBuilder sb = new StringBuilder();
			for (final String s : muteUsers) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(s);
			}
			editor.putString("MuteUsers", sb.toString());
		}

		// クライアント非表示
		{
			// Same join as MuteUsers, producing the string load splits for MuteClients.
			final StringBuilder sb = new StringBuilder();
			for (final String s : muteClients) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(s);
			}
			editor.putString("MuteClients", sb.toString());
		}

		// 非表示にする単語
		{
			// Same join for MuteWords. An empty list is stored as "", which load reads as no
			// entries.
			final StringBuilder sb = new StringBuilder();
			for (final String s : muteWords) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(s);
			}
			editor.putString("MuteWords", sb.toString());
		}

		// ライブツイートモード
		editor.putBoolean("LiveTweetMode", liveTweetMode);


		// Logs the time spent building the edit, before it is applied.
		MyLog.debugWithElapsedTime(" [{elapsed}ms] config save: x1", start);

		// commit / apply 処理
		TPUtil.doSharedPreferencesEditorApplyOrCommit( editor );

		// Logs the total time after the apply or commit call returns.
		MyLog.debugWithElapsedTime(" [{elapsed}ms] config save: done", start);

		// バックアップ対象の変更を通知
		setDataChangedBackupManager(context);

		// Returns true once the edit has been handed to TPUtil; that result does not reflect
		// whether the write succeeded.
		return true;
	}
	

	/**
	 * フォントサイズのみ保存する。
	 */
	@SuppressLint("CommitPrefEdits")
	public static void saveFontSize(Context context) {
		
		// Writes only the font size key, for callers that change just that value, and does not
		// notify BackupManager.
		SharedPreferences mPref = getSharedPreferences(context);
		SharedPreferences.Editor edit = mPref.edit();

		// フォントサイズ [percent]
		edit.putInt(CONFIG_KEY_FONT_SIZE_LIST, fontSizeList);

		// Writing goes through the same TPUtil helper as save, so apply versus commit is decided
		// there.
		TPUtil.doSharedPreferencesEditorApplyOrCommit(edit);
	}
	
	/**
	 * LastRevision保存。
	 */
	@SuppressLint("CommitPrefEdits")
	public static void saveLastRevision(Context con, int lastRevision) {
		// Written through getSharedPreferences, while getLastRevision reads the default
		// preferences.
		SharedPreferences mPref = getSharedPreferences(con);
		SharedPreferences.Editor edit = mPref.edit();

		// LastRevision
		edit.putInt(CONFIG_KEY_LAST_REVISION, lastRevision);

		TPUtil.doSharedPreferencesEditorApplyOrCommit(edit);
	}

	/**
	 * Creates a BackupManager for the given context and flags that this app's backup data has
	 * changed.
	 */
	public static void setDataChangedBackupManager(Context context) {
		final BackupManager bm = new BackupManager( context );
		bm.dataChanged();
	}

	/**
	 * 文字列として保存された整数値を読み込む。
	 * 数値でなければデフォルト値を返す。
	 */
	public static int loadIntValueFromStringField(SharedPreferences mPref, final String key, final String defVal) {
		// Values are stored as strings but read back as ints. If the stored string fails to parse,
		// the default string is parsed instead: stored "abc" with default "30" gives 30. A default
		// that is itself not numeric throws.
		int val;
		final String s = mPref.getString(key, defVal);
		try {
			val = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			MyLog.logException(e);

			final int defaultValue = Integer.parseInt(defVal);
			val = defaultValue;
		}
		return val;
	}

	/**
	 * Returns the star glyph when useFavorite is set, otherwise the heart.
	 */
	static public Icon getLikeIcon() {
		return useFavorite ? EntypoIcon.STAR : FontAwesomeIcon.HEART;
	}

	/**
	 * The empty counterpart of getLikeIcon, switched by the same flag.
	 */
	static public Icon getRemoveLikeIcon() {
		return useFavorite ? EntypoIcon.STAR_EMPTY : FontAwesomeIcon.HEART_EMPTY;
	}

	// favorite / like 切り替え対応
	static public boolean useFavorite = true;

	/**
	 * Maps each "favorite"-worded string resource to its "like" counterpart. Any id not listed
	 * throws IllegalArgumentException, so callers must pass only these nine ids.
	 */
	static public int favOrLike(int resId) {
		switch (resId) {
			case R.string.menu_show_favorite_users_favorite:
				return R.string.menu_show_favorite_users_like;

			case R.string.menu_remove_favorite_favorite:
				return R.string.menu_remove_favorite_like;

			case R.string.menu_user_show_favorite_favorite:
				return R.string.menu_user_show_favorite_like;

			case R.string.remove_favorite_confirm_message_favorite:
				return R.string.remove_favorite_confirm_message_like;

			case R.string.menu_create_favorite_favorite:
				return R.string.menu_create_favorite_like;

			case R.string.destroyed_favorite_message_favorite:
				return R.string.destroyed_favorite_message_like;

			case R.string.created_favorite_message_favorite:
				return R.string.created_favorite_message_like;

			case R.string.favorite_confirm_message_favorite:
				return R.string.favorite_confirm_message_like;

			case R.string.pane_name_favorite_favorite:
				return R.string.pane_name_favorite_like;

			default:
				// The unmatched id is included in the message.
				throw new IllegalArgumentException("invalid resource id["+resId+"]");
		}
	}

	// 音量キー(下)に割り当てた機能
	public static int getVolumeKeyDownFunction( Context con ) {
		// Stored as a string. A non-numeric value is logged and yields -1, the same as the
		// default.
		final String s = getSharedPreferences( con ).getString("VolumeKeyDownFunction", "-1");
		try {
			return Integer.valueOf(s);
		} catch (NumberFormatException e) {
			MyLog.logException(e);
		}
		// Reached only when parsing failed above.
		return -1;
	}
	// 音量キー(上)に割り当てた機能
	public static int getVolumeKeyUpFunction( Context con ) {
		// Same parsing and -1 fallback as the down key.
		final String s = getSharedPreferences( con ).getString("VolumeKeyUpFunction", "-1");
		try {
			return Integer.valueOf(s);
		} catch (NumberFormatException e) {
			MyLog.logException(e);
		}
		return -1;
	}

	/**
	 * Read from the default preferences, with 30 when the value is absent or not numeric.
	 */
	static public int getTweetGetCount(Context con) {
		return loadIntValueFromStringField(PreferenceManager.getDefaultSharedPreferences(con), "TweetGetCount", "30");
	}

	/**
	 * With useFavorite set, the argument is returned unchanged as the colour. Otherwise a fixed
	 * colour is chosen by the dark flag and the argument is ignored.
	 */
	static public int getLikeIconColor( int resId, boolean dark ) {
		if( useFavorite ) {
			return resId;
		} else {
			return dark ? Color.argb(0xFF, 0xE8, 0x1C, 0x4F) : Color.argb(0xFF, 0xAA, 0xB8, 0xC2);
		}
	}

	// アップロードする画像サイズ
	static public int getUploadImageSize(Context con) {
		// Falls back to 1280 when the value is absent or not numeric.
		return loadIntValueFromStringField(PreferenceManager.getDefaultSharedPreferences(con), "UploadImageSize", "1280");
	}

	// アップロードする画像品質
	static public int getUploadImageQuality(Context con) {
		// Falls back to 90 when the value is absent or not numeric.
		return loadIntValueFromStringField(PreferenceManager.getDefaultSharedPreferences(con), "UploadImageQuality", "90");
	}


	/** 現在のユーザ id から表示名を返す */
	static public String getMyScreenName( Context con, long userId ) {
		// A null context returns null before any lookup.
		if( con == null ) {
			return null;
		}
		// A registered account for the id wins. Otherwise the single stored display name is
		// returned, which is null when it was never saved.
		final TPAccount account = AccountUtil.getAccountByUserId( con, userId );
		if( account != null ) {
			return account.displayName;
		}

		return PreferenceManager.getDefaultSharedPreferences(con).getString("MastodonDisplayName", null);
	}
	/** 現在のユーザ id を返す */
	static public long getMyUserId( Context con, long userId ) {
		// A null context returns -1 before any lookup.
		if( con == null ) {
			return -1L;
		}
		// Returns the matched account's own userId. Otherwise it falls back to the stored
		// "MastodonUserId", which is -1 when absent.
		final TPAccount account = AccountUtil.getAccountByUserId( con, userId );
		if( account != null ) {
			return account.userId;
		}

		return PreferenceManager.getDefaultSharedPreferences(con).getLong("MastodonUserId", -1L);
	}

	/**
	 * 自動スクロールした場合のスクロール位置 (ギャップ取得後)
	 */
	static public int getScrollPosAfterAcquiredGapTweets( Context con ) {
		// Stored as a string with "2" as the default. A non-numeric value is logged and yields 2.
		final String s = getSharedPreferences( con ).getString("ScrollPosAfterAcquiredGap", "2");
		try {
			return Integer.valueOf( s );
		} catch( NumberFormatException e ) {
			MyLog.logException( e );
		}

		// Reached only when parsing failed above.
		return 2;
	}

	/**
	 * 自動スクロールした場合のスクロール位置 (新着ツイート取得後)
	 */
	static public int getScrollPosAfterAcquiredNewTweets( Context con ) {
		// Same parsing and fallback of 2 as the gap variant, under a separate key.
		final String s = getSharedPreferences( con ).getString("ScrollPosAfterAcquiredNewTweet", "2");
		try {
			return Integer.valueOf( s );
		} catch( NumberFormatException e ) {
			MyLog.logException( e );
		}

		return 2;
	}
	/**
	 * Read on each call, with false when the key is absent.
	 */
	public static boolean isShowEmojiIME( Context con ) {
		return getSharedPreferences(con).getBoolean("ShowEmojiIME", false);
	}

	/**
	 * Replaces both arrays with new ones rather than clearing them, so code holding the old arrays
	 * keeps the old values.
	 */
	public static void initTapMenuButton() {
		// Length 7, matching TAP_MENU_BUTTON_COUNT. The two trailing zeros mark free slots, so
		// getAssignedCount returns 5.
		tapMenuButtonFunctions = new int[] {
			1,  2,  3,  4,  5,  0,  0
		};

		// Every plugin package name starts as null, meaning no plugin is assigned.
		tapMenuButtonTwiccaPluginPackageNames = new String[TAP_MENU_BUTTON_COUNT];
		for (int i=0; i<tapMenuButtonTwiccaPluginPackageNames.length; i++) {
			tapMenuButtonTwiccaPluginPackageNames[i] = null;
		}
	}

	/**
	 * 設定用のSharedPreferences取得.
	 *
	 * @return Context参照が null なら null を返す
	 */
	public static SharedPreferences getSharedPreferences(Context con) {
		// Callers that use the result without a check, such as load, fail on a null context.
		if (con == null) {
			return null;
		}

		// When a test filename is set, settings go to that private file instead of the default
		// preferences, for every caller that goes through this method.
		if (mSharedPreferencesFilenameForTesting != null) {
			return con.getSharedPreferences(mSharedPreferencesFilenameForTesting, Context.MODE_PRIVATE);
		} else {
			return PreferenceManager.getDefaultSharedPreferences(con);
		}
	}
}
