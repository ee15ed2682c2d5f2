/*
 * Row pairing an account with a target status. The list id comes from the account, not the status,
 * and a null account throws in the constructor.
 */
package com.zenratia.ui.fragments.data;

import com.miderix.mastodon4j.api.entity.Account;
import com.miderix.mastodon4j.api.entity.Status;

public class RetweetUserListData extends ListData {

    public final Account account;
    public final Status status;


    /**
     * @param account    ユーザアカウント
     * @param status     対象とするツート
     */
    public RetweetUserListData(Account account, Status status) {
        super(Type.RT_USER, account.getId());
        this.account = account;
        this.status = status;
    }
}
