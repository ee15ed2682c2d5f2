/*
 * Keeps OAuthActivity's login state across recreation: mClientInfo and mState are backed by
 * SavedStateHandle keys, while mOAuthUrl is held in memory only.
 */
package com.zenratia.ui.login

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import com.zenratia.InstanceInfo

class OAuthActivityViewModel(application: Application, handle: SavedStateHandle) : AndroidViewModel(application) {

    var mClientInfo = handle.getLiveData<InstanceInfo>("mClientInfo", null)

    var mOAuthUrl: String? = null

    var mState = handle.getLiveData("mState", OAuthActivity.MyState.BeforeRequest)

}
