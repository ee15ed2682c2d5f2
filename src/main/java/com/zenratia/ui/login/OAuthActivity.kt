package com.zenratia.ui.login

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.viewModelScope
import com.zenratia.AppBase
import com.zenratia.InstanceInfo
import com.zenratia.ZenraTiaBase
import com.zenratia.R
import com.zenratia.util.TPUtil
import com.miderix.mastodon4j.MastodonClient
import com.miderix.mastodon4j.api.entity.Account
import com.miderix.mastodon4j.api.exception.Mastodon4jRequestException
import com.miderix.mastodon4j.api.method.Accounts
import com.miderix.mastodon4j.api.method.Apps
import jp.quasatro.util.MyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OAuthActivity : AppCompatActivity() {

    /**
     * The factory passes a SavedStateHandle to the view model, so mClientInfo and mState come back
     * after the process is killed, not only after a rotation.
     */
    val viewModel: OAuthActivityViewModel by viewModels { SavedStateViewModelFactory(this.application, this, null) }

    /**
     * Login steps move BeforeRequest, Requested, NewIntentReceived, Finished; onCreate checks
     * these values to decide whether to start the browser again.
     */
    enum class MyState {
        BeforeRequest,
        Requested,     // リクエストを受け付けた
        NewIntentReceived,  // onNewIntent を受け付けた直後
        Finished,      // 完了済み
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        (findViewById<View>(R.id.close_button) as Button).visibility = View.GONE

        val uri = intent.data
        MyLog.q("uri[$uri], state[${viewModel.mState.value}]")

        // This is set before the URI is checked, so any new intent, callback or not, counts as
        // received and keeps onCreate from reopening the browser.
        viewModel.mState.value = MyState.NewIntentReceived

        if (uri != null) {
            val urlString = uri.toString()
            // Only the registered redirect URI is handled; any other URI leaves the activity open
            // with nothing further to do.
            if (urlString.startsWith("zenratia://callback")) {
                val code = uri.getQueryParameter("code")
                // A callback without a code parameter is treated as the user cancelling on the
                // server.
                if (code != null) {
                    getAccessToken(code)

                } else {
                    MyLog.w("canceled")

                    // 終了
                    finish()

                    viewModel.mState.value = MyState.Finished
                }
            }
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        MyLog.q("state[${viewModel.mState.value}]")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        MyLog.q("state[${viewModel.mState.value}]")
    }

    private fun getAccessToken(code: String) {
        MyLog.d("start")

        // The request runs in viewModelScope rather than the activity's scope so it survives a
        // rotation; it is cancelled only when the view model is cleared.
        viewModel.viewModelScope.launch(Dispatchers.Main) {

            // This is filled in inside the IO block and read after it; it is non-null whenever
            // accessToken1 is non-null, because each failure path returns null before this is
            // assigned.
            var mAccount: Account? = null
            val accessToken1 = withContext(Dispatchers.IO) {
                // アクセストークンの取得
                val clientInfo = viewModel.mClientInfo.value
                MyLog.d("client info[$clientInfo]")
                // Missing client info ends the block with null, which leads to the error toast
                // below.
                if (clientInfo == null) {
                    return@withContext null
                }

                // A client without a token is enough for the token exchange.
                var client = MastodonClient.Builder(clientInfo.instanceName, AppBase.sOkHttpClientBuilder, AppBase.sGson)
                        .build()
                val apps = Apps(client)

                val attachment = try {
                    // The redirect URI must match the one in the authorize URL, and grant type
                    // authorization_code trades the one-time code for a token.
                    apps.getAccessToken(
                            clientInfo.clientId, clientInfo.clientSecret,
                            "zenratia://callback", code, "authorization_code"
                    ).execute()

                } catch (e: Mastodon4jRequestException) {
                    MyLog.l(e)
                    return@withContext null
                }


                // A second client carrying the new token is built because verifyCredentials needs
                // an authenticated request.
                client = MastodonClient.Builder(clientInfo.instanceName, AppBase.sOkHttpClientBuilder, AppBase.sGson)
                        .accessToken(attachment.accessToken)
                        .build()

                // ログインユーザ名の取得
                val info = try {
                    Accounts(client).verifyCredentials.execute()

                } catch (e: Mastodon4jRequestException) {
                    MyLog.l(e)
                    return@withContext null
                }

                mAccount = info

                // The token response is the block's result; null from any step above means
                // failure.
                attachment
            }

            if (accessToken1 == null) {
                MyLog.w("cannot get access token")
                Toast.makeText(this@OAuthActivity, "cannot get access token", Toast.LENGTH_SHORT).show()

            } else {
                // このユーザの情報を蓄積する

                val accessToken = accessToken1.accessToken
                MyLog.n("OAuthActivity.onNewIntent, GetAccessTokenTask.onPostExecute, [${mAccount!!.id}] [${mAccount!!.acct}]")

                // Stores the instance, account id, user name and token so the account can be used
                // in later sessions.
                ZenraTiaBase.addNewAccount(applicationContext, viewModel.mClientInfo.value!!.instanceName, mAccount!!.id, mAccount!!.userName, accessToken)

                MyLog.b("OAuthActivity.onNewIntent, GetAccessTokenTask: ZenraTia start")

                // ZenraTia を開く
                val intent = ZenraTiaBase.createIntent(applicationContext, 0, -1)
                // スタックを含めて破棄する
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // 開始
                startActivity(intent)
            }

            // 終了
            finish()

            // This runs on both the success and the failure path, so every finished exchange
            // reaches the Finished state.
            viewModel.mState.value = MyState.Finished
        }
    }

    private fun startOAuthWithExternalBrowser() {
        try {
            // The state moves to Requested before the browser starts, so a recreation while the
            // browser is in front does not start it a second time.
            viewModel.mState.value = MyState.Requested   // リクエストを受け付けた

            if (viewModel.mOAuthUrl == null) {
                MyLog.j("OAUTH_URL is null")
                return
            }
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(viewModel.mOAuthUrl))

            // The login result does not come back here; it arrives through onNewIntent, and
            // onActivityResult only logs.
            startActivityForResult(intent, REQUEST_BROWSER)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "Please install browser first...", Toast.LENGTH_LONG).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        MyLog.b("OAuthActivity.onActivityResult[$requestCode][${viewModel.mState.value}]")
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Config and theme are applied before super.onCreate and setContentView so the views
        // inflate with them.
        TPUtil.myInitApplicationConfigForAllView(this)

        TPUtil.mySetTheme(this)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_oauth)

        MyLog.q("state[${viewModel.mState.value}]")

        // 閉じるボタン
        (findViewById<View>(R.id.close_button) as Button).setOnClickListener { finish() }
        // The token request outlives a rotation; its end closes whichever instance is showing.
        viewModel.mState.observe(this) { if (it == MyState.Finished) finish() }

        // OAuth処理中だったか？
        if (viewModel.mState.value == MyState.Requested || viewModel.mState.value == MyState.NewIntentReceived) {
            MyLog.q("restore oauth")

        } else {

            MyLog.d("no saved oauth")

            // Extras are read only on a fresh start; after a recreation, mClientInfo comes back
            // from the saved state.
            val intent = intent
            if (intent != null) {
                viewModel.mClientInfo.value = intent.getSerializableExtra("CLIENT_INFO") as InstanceInfo
                // mOAuthUrl is a plain view model field, not saved state, so it lasts through a
                // rotation but not through process death.
                viewModel.mOAuthUrl = intent.getStringExtra("OAUTH_URL")
                MyLog.q("CLIENT_INFO[${viewModel.mClientInfo.value}], OAUTH_URL[${viewModel.mOAuthUrl}]")
            }

            MyLog.d("startOAuthWithExternalBrowser")

            startOAuthWithExternalBrowser()
        }
    }

    override fun onResume() {
        super.onResume()
        MyLog.q("state[${viewModel.mState.value}]")
    }

    companion object {

        /**
         * Request code used when starting the browser; onActivityResult only logs it.
         */
        const val REQUEST_BROWSER = 0

        /**
         * The extra keys set here must match the ones onCreate reads.
         */
        fun createIntent(context: Context?, client_info: InstanceInfo?, url: String?): Intent {
            return Intent(context, OAuthActivity::class.java).apply {
                putExtra("CLIENT_INFO", client_info)
                putExtra("OAUTH_URL", url)
            }
        }
    }
}
