package com.zenratia.util;

/**
 * OAuth関連ユーティリティ
 *
 */
@SuppressWarnings({"UnnecessaryLocalVariable"})
public class OAuthUtil {
}
