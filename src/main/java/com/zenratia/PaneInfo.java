/*
 * Describes one tab (pane) by a PaneType and an optional map of string parameters, and derives the
 * tab's title, icon, cache file name, storage key and flags from them. Parameters are stored as
 * text and read back through getParam, getParamAsInt and getParamAsLong, which fall back to a
 * default when a key is missing or does not parse. Keys read here include account_id,
 * STARTUP_PANE, color, SCREEN_NAME, MEDIA_ONLY, SEARCH_NAME, TITLE and COLOR_NAME. toJsonText and
 * fromJson convert to and from a JSON object with type and param fields. paramMap stays null until
 * setParam runs or a parsed param object is found.
 */
package com.zenratia;

import android.content.Context;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.atermenji.android.iconicdroid.icon.Icon;
import com.atermenji.android.iconicdroid.icon.IconicIcon;
import com.zenratia.domain.PaneType;
import com.zenratia.util.AccountUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import jp.quasatro.util.MyLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * タブ(ページ)設定の単位情報
 */
public class PaneInfo {
	/** ペインタイプ */
	public PaneType type = PaneType.HOME;

	/** ペイン生成用マップ */
	public HashMap<String, String> paramMap = null;


	/**
	 * Leaves paramMap null, so every parameter getter returns its default until a value is set.
	 */
	public PaneInfo(PaneType pType) {
		type = pType;
	}

	/**
	 * アカウント名付きのタイトルを作成して返す。
	 *
	 * @param resId  アカウント名を付与するタイトルの文字列リソースID
	 * @return  アカウント名付きのタイトル(アカウント指定ありの場合のみ)
	 */
	private String appendAccountIfSpecified(Context context, int resId) {
		return appendAccountIfSpecified(context, context.getString(resId));
	}

	/**
	 * アカウント名付きのタイトルを作成して返す。
	 * @param baseTitle  アカウント名を付与するタイトルのオリジナル
	 * @return  アカウント名付きのタイトル(アカウント指定ありの場合のみ)
	 */
	private String appendAccountIfSpecified(Context context, String baseTitle) {
		// -1 comes from getAccountId when account_id is unset or does not parse, and means no
		// account was chosen.
		final long paramAccountId = getAccountId();
		if(paramAccountId != -1) {
			// アカウント情報を取得
			final TPAccount account = AccountUtil.getAccountByUserId(context, paramAccountId);
			// An id that names no known account leaves the base title unchanged. Example: base
			// "Home" with displayName "bob" and instanceName "inst" gives "Home[@bob@inst]".
			if(account != null) {
				return baseTitle +
						"[@" + account.displayName +
						"@" + account.instanceName +
						"]";
			}
		}

		// アカウント指定無し
		return baseTitle;
	}

	/**
	 * Does not throw on bad input. Malformed JSON yields a HOME pane with no parameters, and an
	 * unknown type keeps HOME. A JSONException while reading params stops the loop and leaves the
	 * entries read so far in the map.
	 */
	public static PaneInfo fromJson(String json) {
		final PaneInfo paneInfo = new PaneInfo(PaneType.HOME);
		try {
			final JSONObject jsonObject = new JSONObject(json);
			final String typeStr = jsonObject.optString("type", null);
			if(typeStr != null) {
				try {
					// valueOf throws for a name that is not a constant; catching it keeps the HOME
					// default.
					paneInfo.type = PaneType.valueOf(typeStr);
				}catch(RuntimeException e) {
					MyLog.v(e);
				}
			}
			final JSONObject param = jsonObject.optJSONObject("param");
			if(param != null) {
				paneInfo.paramMap = new HashMap<String, String>();
				final Iterator<String> iterator = param.keys();
				while(iterator.hasNext()) {
					final String key = iterator.next();
					final String value = param.getString(key);
					paneInfo.paramMap.put(key, value);
				}
			}

		}catch(JSONException e) {
			MyLog.i(e);
		}

		return paneInfo;
	}

	public static String getMytweetTabKey(String screenName) {
		// For example, null gives "mytweet" and "bob" gives "mytweet_bob"; getTabKey uses the same
		// form for USER_STATUSES (with "_media" added for the media-only pane).
		return screenName == null ? "mytweet" : "mytweet" + "_" + screenName;
	}

	/**
	 * Only SEARCH panes report this mode as available.
	 */
	public static boolean isFirstRTOnlyModeAvailable(PaneType paneType) {
		return paneType == PaneType.SEARCH;
	}

	/**
	 * The true cases are FOLLOW, FOLLOWER, RT_USERS, FAV_USERS, BLOCKS and COLOR_LABEL_MEMBER.
	 * Every other type, including any added later, reaches false.
	 */
	public static boolean isUserListType(final PaneType type) {
		switch(type) {
            case FOLLOW:
            case FOLLOWER:
            case RT_USERS:
            case FAV_USERS:
            case BLOCKS:
            case COLOR_LABEL_MEMBER:
                return true;

            case HOME:
            case LOCAL_TIMELINE:
            case PUBLIC_TIMELINE:
            case SEARCH:
            case PROFILE:
            case REPLY:
            case USER_STATUSES:
            case FAVORITE:
            case CONVERSATION:
            case RT_OF_ME:
            case NOTIFICATION:
            case QUOTED_TWEETS:
            default:
                return false;
		}
	}

	public static boolean isUserListTypeWithLatestTweet(final PaneType type) {
		// Narrows isUserListType by dropping RT_USERS and FAV_USERS, so the result is true only
		// for FOLLOW, FOLLOWER, BLOCKS and COLOR_LABEL_MEMBER.
		if(!isUserListType(type) || type == PaneType.RT_USERS || type == PaneType.FAV_USERS) {
			// 対象外
			return false;
		}

		return true;
	}

	public void deleteParam(final String key) {
		if(paramMap != null) {
			paramMap.remove(key);
		}
	}

	/**
	 * Compares type and parameters, ignores the color and STARTUP_PANE keys, and treats a null map
	 * like an empty one. Example: HOME with {color=1} equals HOME with a null map, because both
	 * key sets are empty once color is removed.
	 */
	public boolean equals(PaneInfo other) {
		if(other == null) {
			return false;
		}

		if(type != other.type) {
			return false;
		}

		if(paramMap == null && other.paramMap == null) {
			return true;
		}

		final HashMap<String, String> current = paramMap != null ? paramMap : new HashMap<String, String>(0);
		final HashMap<String, String> other_ = other.paramMap != null ? other.paramMap : new HashMap<String, String>(0);

		// Works on copies of the key sets, so removing the ignored keys leaves both panes' maps
		// untouched.
		final HashSet<String> keys = new HashSet<String>(current.keySet());
		final HashSet<String> otherKeys = new HashSet<String>(other_.keySet());

		// 比較対象から除くキーがあれば除外する
		final String[] targetKeys = {
				"color",            // 色

				"STARTUP_PANE",     // 起動時ペイン
		};
		for(String key : targetKeys) {
			keys.remove(key);
			otherKeys.remove(key);
		}


		// Equal sizes plus every key of one set being found in the other means the sets match, so
		// checking one direction is enough.
		if(keys.size() != otherKeys.size()) {
			return false;
		}

		for(String key : keys) {
			if(!otherKeys.contains(key)) {
				return false;
			}

			// 値もチェックする
			if(current.get(key) == null && other_.get(key) != null) {
				return false;
			}
			if(current.get(key) != null && !current.get(key).equals(other_.get(key))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The value is the account_id parameter; setAccountId stores it as decimal text and
	 * removeAccountId clears it.
	 */
	public long getAccountId() {
		return getParamAsLong("account_id", -1);
	}

	/**
	 * SEARCH and unlisted types return null. Per-user types use "me" when SCREEN_NAME is unset:
	 * FAVORITE with SCREEN_NAME bob gives favorite_bob.json, and without it favorite_me.json.
	 * MEDIA_ONLY is not read here, so a user's media-only pane and normal pane get the same file
	 * name.
	 */
	public String getCacheFilename() {
		switch(type) {
            case HOME:
                return "timeline.json";

            case LOCAL_TIMELINE:
                return "local_timeline.json";

            case PUBLIC_TIMELINE:
                return "public_timeline.json";

            case SEARCH:
                // 特に対応なし
                return null;

            case USER_STATUSES: {
                final String screenName = getParam("SCREEN_NAME");
                return "user_" + (screenName == null ? "me" : screenName) + ".json";
            }

            case REPLY: {
                return "reply.json";
            }

            case FAVORITE: {
                final String screenName = getParam("SCREEN_NAME");
                return "favorite_" + (screenName == null ? "me" : screenName) + ".json";
            }

            case QUOTED_TWEETS: {
                final String screenName = getParam("SCREEN_NAME");
                return "quoted_tweets_" + (screenName == null ? "me" : screenName) + ".json";
            }

            case NOTIFICATION: {
                return "notification.json";
            }

            default:
                return null;
		}
	}

	public int getColor() {
		// Returns 0 when color is unset or does not parse as an int.
		return getParamAsInt("color", 0);
	}

	/**
	 * Returns "" for a null context or an unlisted type. HOME, LOCAL_TIMELINE, PUBLIC_TIMELINE,
	 * USER_STATUSES and NOTIFICATION titles get an account suffix when account_id names a known
	 * account.
	 */
	public String getDefaultPageTitle(Context context) {
		if(context == null) {
			return "";
		}

		final String pageName;

		switch(type) {
            case HOME:
                return appendAccountIfSpecified(context, R.string.pane_name_timeline);

            case LOCAL_TIMELINE:
                return appendAccountIfSpecified(context, R.string.pane_name_local_timeline);

            case PUBLIC_TIMELINE:
                return appendAccountIfSpecified(context, R.string.pane_name_public_timeline);

            case SEARCH:
                // 検索キーワード付きのタイトルを作る
                pageName = getParam("SEARCH_NAME");
                if(pageName != null) {
                    // 付加情報つき名称
                    return context.getString(R.string.pane_name_search) + "(" + pageName + ")";
                }
                return context.getString(R.string.pane_name_search);

            case PROFILE:
                return context.getString(R.string.pane_name_profile);

            case REPLY:
                return context.getString(R.string.pane_name_reply);

            case USER_STATUSES: {
                // screen name の取得
                pageName = getParam("SCREEN_NAME");

                String name = pageName == null ? context.getString(R.string.pane_name_user_statuses) : "@" + pageName;
                // Any nonzero number turns MEDIA_ONLY on, and a parse failure counts as off. When
                // on, the title becomes Media before the account suffix is added.
                if(getParamAsLong("MEDIA_ONLY", 0) != 0) {
                    name = "Media";
                }
                return appendAccountIfSpecified(context, name);
            }

            case FAVORITE: {
                return context.getString(TPConfig.favOrLike(R.string.pane_name_favorite_favorite));
            }

            case FOLLOW: {
                final String screenName = getParam("SCREEN_NAME");
				if(screenName == null) {
					return context.getString(R.string.profile_follows);
				} else {
					return context.getString(R.string.pane_name_follow, screenName);
				}
            }

            case FOLLOWER: {
                final String screenName = getParam("SCREEN_NAME");
				if(screenName == null) {
					return context.getString(R.string.profile_followers);
				} else {
					return context.getString(R.string.pane_name_follower, screenName);
				}
            }

            case RT_USERS:
                return context.getString(R.string.pane_name_rt_users);

            case FAV_USERS:
                return "Fav Users";

            case BLOCKS:
                return context.getString(R.string.pane_name_blocks);

            case RT_OF_ME: {
				return context.getString(R.string.pane_name_rt_of_me);
			}

            case CONVERSATION: {
                final String title = getParam("TITLE");
                return title != null ? title : context.getString(R.string.pane_name_conversation);
            }

            case COLOR_LABEL_MEMBER: {
                // Returns null when COLOR_NAME is unset, unlike the other cases, which always
                // return text.
                return getParam("COLOR_NAME");
            }

            case NOTIFICATION: {
                return appendAccountIfSpecified(context, R.string.pane_name_notification);
            }

            case QUOTED_TWEETS: {
                // screen name の取得
                final String screenName = getParam("SCREEN_NAME");

                if(screenName == null) {
                    return context.getString(R.string.pane_name_quoted_toots);
                } else {
                    return context.getString(R.string.pane_name_quoted_toots) + "(@" + screenName + ")";
                }
            }

            default:
                return "";
		}
	}

	/**
	 * Unlisted types get the DOC icon. USER_STATUSES uses PICTURE when MEDIA_ONLY is nonzero and
	 * USER otherwise.
	 */
	public Icon getIconId() {
		switch(type) {
            case HOME:
                return EntypoIcon.HOME;

            case LOCAL_TIMELINE:
                return EntypoIcon.USERS;

            case PUBLIC_TIMELINE:
                return EntypoIcon.GLOBE;

            case FOLLOW:
            case FOLLOWER:
            case COLOR_LABEL_MEMBER:
                // for group
                return EntypoIcon.USERS;

            case SEARCH:
                return EntypoIcon.SEARCH;

            case PROFILE:
                return EntypoIcon.USER;

            case REPLY:
                return IconicIcon.AT;

            case USER_STATUSES: {
                if(getParamAsLong("MEDIA_ONLY", 0) != 0) {
                    return EntypoIcon.PICTURE;
                } else {
                    return EntypoIcon.USER;
                }
            }

            case FAVORITE:
                return TPConfig.getLikeIcon();

            case FAV_USERS:
                return TPConfig.getLikeIcon();

            case BLOCKS:
                return EntypoIcon.BLOCK;

            case RT_USERS:
            case CONVERSATION:
                return EntypoIcon.CHAT;

            case RT_OF_ME:
                return EntypoIcon.RETWEET;

            case NOTIFICATION:
                return EntypoIcon.BELL;

            case QUOTED_TWEETS:
                return EntypoIcon.COMMENT;

            default:
                return EntypoIcon.DOC;
		}
	}

	/**
	 * Returns null both for a missing key and for a key that maps to null.
	 */
	public String getParam(final String key) {
		if(paramMap != null && paramMap.containsKey(key)) {
			return paramMap.get(key);
		}

		// 存在しない
		return null;
	}

	/**
	 * A value that does not parse is logged and gives defaultValue, so a stored "abc" reads the
	 * same as a missing key.
	 */
	public int getParamAsInt(final String key, final int defaultValue) {
		final String value = getParam(key);
		if(value != null) {
			try {
				return Integer.parseInt(value);
			}catch(NumberFormatException e) {
				MyLog.i(e);
			}
		}
		return defaultValue;
	}

	public long getParamAsLong(final String key, final long defaultValue) {
		final String value = getParam(key);
		if(value != null) {
			try {
				return Long.parseLong(value);
			}catch(NumberFormatException e) {
				MyLog.i(e);
			}
		}
		return defaultValue;
	}

	/**
	 * Returns the field itself, or null, so changes made through the result change this pane.
	 */
	public HashMap<String, String> getParamMap() {
		return paramMap;
	}

	/**
	 * Types that return null have no storage key. The non-null cases match isDBStorableType,
	 * except PUBLIC_TIMELINE, which has a key but is not storable. USER_STATUSES gets "_media"
	 * appended when MEDIA_ONLY is nonzero.
	 */
	public String getTabKey() {
		switch(type) {
            case HOME:
                return "timeline";

            case LOCAL_TIMELINE:
                return "local_timeline";

            case PUBLIC_TIMELINE:
                return "public_timeline";

            case REPLY:
                return "reply";

            case USER_STATUSES:
                // the media-only pane keeps its rows apart from the user's toots pane
                return getMytweetTabKey(getParam("SCREEN_NAME")) + (getParamAsLong("MEDIA_ONLY", 0) != 0 ? "_media" : "");

            case FAVORITE: {
                // screen name の取得
                final String screenName = getParam("SCREEN_NAME");
                if(screenName == null) {
                    // Me
                    return "favorite";
                } else {
                    return "favorite_" + screenName;
                }
            }

            case RT_OF_ME: {
				return "rt_of_me";
			}

            case NOTIFICATION: {
                return "notification";
            }

            case QUOTED_TWEETS: {
                // screen name の取得
                final String screenName = getParam("SCREEN_NAME");
                return screenName == null ?
						"quoted_tweets" :
						"quoted_tweets" + "_" + screenName;
            }

            case SEARCH:
            case FOLLOW:
            case FOLLOWER:
            case PROFILE:
            case CONVERSATION:
            case COLOR_LABEL_MEMBER:
            default:
                return null;
		}
	}


	public boolean isAutoDeleteType() {
		// Only USER_STATUSES panes report auto-delete.
		return type == PaneType.USER_STATUSES;
	}

	public boolean isDBStorableType() {
		switch(type) {
            case HOME:
            case LOCAL_TIMELINE:
            case FAVORITE:
            case USER_STATUSES:
            case REPLY:
            case RT_OF_ME:
            case QUOTED_TWEETS:
            case NOTIFICATION:
                return true;

            case SEARCH:
            case FOLLOW:
            case FOLLOWER:
            case PUBLIC_TIMELINE:
            case PROFILE:
            case RT_USERS:
            case FAV_USERS:
            case BLOCKS:
            case CONVERSATION:
            case COLOR_LABEL_MEMBER:
            default:
                return false;
		}
	}

	/**
	 * デフォルトアカウントのホームタイムラインか?
	 */
	public boolean isDefaultAccountTimeline() {
		return type == PaneType.HOME &&
				getAccountId() == -1;
	}

	public boolean isStartupPane() {
		// Any int that parses counts, including 0; the result is false only when the key is
		// missing, does not parse, or holds -1.
		return getParamAsInt("STARTUP_PANE", -1) != -1;
	}

	public void removeAccountId() {
		if(paramMap != null) {
			paramMap.remove("account_id");
		}
	}



	public void setAccountId(long userId) {
		// Stores the id as decimal text (42 becomes "42"), which getAccountId parses back.
		setParam("account_id", "" + userId);
	}

	public void setParam(String key, String value) {
		// Creates the map on first use, so after this toJsonText writes a param object for a pane
		// that had none.
		if(paramMap == null) {
			paramMap = new HashMap<String, String>();
		}
		paramMap.put(key, value);
	}


	public void setStartupPane(boolean b) {
		// Writes "1" to set the flag and removes the key to clear it; equals ignores this key
		// either way.
		if(b) {
			setParam("STARTUP_PANE", "1");
		} else {
			deleteParam("STARTUP_PANE");
		}
	}

	/**
	 * Leaves out param when paramMap is null, and fromJson reads that back as a null map. A
	 * JSONException is logged and the object built so far is returned.
	 */
	public String toJsonText() {
		final JSONObject json = new JSONObject();
		try {
			json.put("type", type.toString());
			if(paramMap != null) {
				final JSONObject param = new JSONObject();
				for(Map.Entry<String, String> entry : paramMap.entrySet()) {
					param.put(entry.getKey(), entry.getValue());
				}
				json.put("param", param);
			}
		}catch(JSONException e) {
			MyLog.i(e);
		}

		return json.toString();
	}

	@Override
	public String toString() {
		return "PaneInfo{" +
				"type=" + type +
				", paramMap=" + paramMap +
				'}';
	}
}
