/*
 * Gson data class for an account inside an MspStatus. Each field is filled from the JSON key named
 * in its SerializedName, so Java field names can change without breaking the mapping. Only acct
 * has a setter; the other fields are public and read-only through getters.
 */
package com.zenratia.ui.fragments.data;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped account of an MspStatus.
 */
public class MspAccount {

    @SerializedName("id")
    public long id;

    @SerializedName("acct")
    public String acct;

    @SerializedName("username")
    public String username;

    @SerializedName("display_name")
    public String displayName;

    @SerializedName("avatar")
    public String avatar;

    @SerializedName("url")
    public String url;

    public long getId() {
        return id;
    }

    public String getAcct() {
        return acct;
    }

    public void setAcct(String acct) {
        this.acct = acct;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getUrl() {
        return url;
    }
}
