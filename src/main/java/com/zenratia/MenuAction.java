/*
 * Enumerates the identifiers for menu entries and actions a user can pick, from pane settings and
 * per-post operations to copy variants, attached-image editing and tab changes. The constants
 * carry no fields or methods, so only their names and declaration order tell them apart.
 */
package com.zenratia;

public enum MenuAction {

    PAGE_CONFIG,
    INSTANCE_INFO,

    ABOUT,

    SHOW_USER,

	SHOW_BLOCK_USERS,
	SHOW_SEARCH_USER,

	CAMPAIGN,

    TwiccaPlugin,

    /** 翻訳 */
    Translate,
    SHOW_IMAGE_ONLY,    // 画像のみを表示

	Reply,				// 返信
	ReplyToRTUser,		// RTユーザへの返信
	Retweet,			// RT
	RemoveRetweet,
	QUOTE_TWEET,		// 引用ツイート

	Delete,
	
	ShowConversation,	// 会話の表示
	ShowRtUsers,		// RTしたユーザの表示
	ShowFavoritedUsers,	// お気に入りしたユーザの表示

    AddFavorite,
	RemoveFavorite,

	OpenBrowser,
    OpenOfficialApp,

	Share,

	User,
	Url,
    Media,

	Hashtag,

    OpenList,

    ImportDesign,

    Mute,

	MOVE_TO_TOP,
	MOVE_TO_BOTTOM,

	Debug,			// デバッグ用機能

	OtherMenu,

	ReportSpam,	// 報告
	BlockUser,	// ブロック
	DestroyBlockUser,	// ブロック解除

	ShowSourceAppHome,

	SetColorLabel,

	/**
	 * Deprecated constants are still declared, so switch statements over this enum and lookups by
	 * name still resolve them.
	 */
	@Deprecated
	AddUserListToHome,
	AddUserToHome,

	MULTI_SELECT,	// MultiSelection 開始
	
	@Deprecated
	GUIDE,

	CHANGE_TAB_NAME,
	CHANGE_TAB_KEYWORD,
	CHANGE_TAB_COLOR,
	CHANGE_TAB_ACCOUNT,

	@Deprecated
	TREND_SEARCH,	// トレンドで検索
	@Deprecated
	TREND_TWEET,

	// Menu
	Copy,
	CopyName,
	CopyScreenName,
	CopyBody,
	CopyScreenNameBody,
	CopyNameScreenNameBody,
	CopySource,
	CopyUrl,

	// Attached Image
	PREVIEW_ATTACHED_IMAGE,
	EDIT_ATTACHED_IMAGE,
	CANCEL_ATTACH,
	MOVE_TO_LEFT_ATTACHED_IMAGE,
	MOVE_TO_RIGHT_ATTACHED_IMAGE,

	// Status
	SEND_TWEET,

	SHOW_TIMELINE,
	SHOW_FAVORITES,
    SHOW_LISTS,

	SEARCH_REPLIES,

	UNFOLLOW,
	FOLLOW,

	@Deprecated
	SHOW_QUOTED_TWEETS,         // 引用一覧の表示

	SET_STARTUP_PANE,

    SearchAroundTweets,
    SearchImagesInTheList,

    ShowFirstRTOnly,    // リツイートされた最初のツイートのみを表示する
}
