/*
 * Holds an account's user name, without a leading @, and its numeric id, built from an Account, a
 * Mention or the two raw values.
 */
package com.zenratia;

import com.miderix.mastodon4j.api.entity.Account;
import com.miderix.mastodon4j.api.entity.Mention;

/**
 * アカウント情報の一部を保持するクラス
 */
public class AccountIdName {

    public AccountIdName(Account account) {
        userName = account.getUserName();
        userId = account.getId();
        this.account = account;
    }

    public AccountIdName(Mention mention) {
        userName = mention.getUsername();
        userId = mention.getId();
    }

    // @ なし
    public final String userName;

    public final long userId;

    /**
     * Set only by the Account constructor; the other two constructors leave it null.
     */
    public Account account;

    public AccountIdName(String userName, long userId) {
        this.userName = userName;
        this.userId = userId;
    }

    public long getId() { return this.userId; }

    public String getUserName() { return this.userName; }
}
