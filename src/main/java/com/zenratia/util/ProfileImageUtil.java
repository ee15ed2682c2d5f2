/*
 * Builds avatar URLs from Mastodon account entities, turning relative avatar paths into absolute
 * http URLs.
 */
package com.zenratia.util;

import com.miderix.mastodon4j.api.entity.Account;

public class ProfileImageUtil {

	public enum ThumbnailQuality {
		NORMAL,
		BIGGER,
		ORIGINAL,
	}

	public static String fixAvatarUrl( String avatarUrl, String screenname ) {
		if( ! avatarUrl.startsWith( "http://" ) && !avatarUrl.startsWith( "https://" ) ) {
			// 難あり。チェックして行く
			avatarUrl = "http://" + screenname + avatarUrl;
		}
		return avatarUrl;
	}

	public static String getProfileImage(Account account, String screenname ) {
		if( account == null ) {
			return null;
		}

		return fixAvatarUrl( account.getAvatar(), screenname );
	}

	public static String getProfileImageUrlByQualitySetting(Account account, String screenname) {

		return getProfileImage(account, screenname);
	}
}
