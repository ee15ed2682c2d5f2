/*
 * User row keyed by the account's id; a null account throws in the constructor.
 */
package com.zenratia.ui.fragments.data;

import com.miderix.mastodon4j.api.entity.Account;

public class UserListData extends ListData {

    public final Account account;

    public UserListData(Account account) {
        super(Type.USER, account.getId());
        this.account = account;
    }
}
