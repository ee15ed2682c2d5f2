/*
 * Holds one account's instance name, display name, user ID and access token.
 */
package com.zenratia;

public class TPAccount {

	/**
	 * このアカウントのインスタンス名
	 */
	public String instanceName;

	/**
	 * 表示上のユーザ名
	 */
	public String displayName;

	/**
	 * このユーザのID
	 */
	public long userId;

	public String accessToken;
}
