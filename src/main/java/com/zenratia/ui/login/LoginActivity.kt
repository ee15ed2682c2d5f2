/*
 * Lets the user enter a Mastodon instance host and starts a browser-based OAuth login for it. The
 * login button reads the host field and launches a coroutine. Off the main thread, that coroutine
 * gets client info through InstanceUtil and builds the authorization URL with Apps. Back on the
 * main thread, it either shows a toast or opens OAuthActivity with the client info and URL. The
 * settings menu opens ConfigActivity, and its return starts ZenraTia and closes this screen.
 */
package com.zenratia.ui.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import com.zenratia.AppBase
import com.zenratia.InstanceInfo
import com.zenratia.InstanceUtil
import com.zenratia.ZenraTiaBase
import com.zenratia.R
import com.zenratia.ui.config.ConfigActivity
import com.zenratia.util.TPUtil
import com.miderix.mastodon4j.MastodonClient
import com.miderix.mastodon4j.api.Scope
import com.miderix.mastodon4j.api.exception.Mastodon4jRequestException
import com.miderix.mastodon4j.api.method.Apps
import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    private fun getRequestToken(instanceName:String) {
        // Launched on the main dispatcher so the toast and startActivity after the IO block run on
        // the UI thread; only the client lookup and URL building move to IO.
        lifecycleScope.launch(Dispatchers.Main) {
            MyLog.d("start")

            // インスタンスの情報を取得 or 登録して取得する
            var mClientInfo:InstanceInfo? = null
            val context = this@LoginActivity

            // Yields null when a Mastodon4jRequestException is thrown, which sends control to the
            // toast branch below; other exception types are not caught here.
            val oAuthUrl = withContext(Dispatchers.IO) {
                try {
                    // Assigned inside the IO block, so it is set before the outer code reads it;
                    // the `!!` uses throw if this call returns null.
                    mClientInfo = InstanceUtil.loadClientIdSecretFromPreferencesOrRegister(context, instanceName)
                    MyLog.q("registration, clientId[${mClientInfo!!.clientId}][$instanceName]")

                    val client = MastodonClient.Builder(instanceName, AppBase.sOkHttpClientBuilder, AppBase.sGson).build()
                    val apps = Apps(client)
                    val callbackUrl = "zenratia://callback"
                    // The callback URL is URL-encoded before being passed to getOAuthUrl along
                    // with the stored client id and all scopes.
                    apps.getOAuthUrl(
                        mClientInfo!!.clientId,
                        Scope(Scope.Name.ALL),
                        StringUtil.urlEncode(callbackUrl)
                    )
                } catch (e: Mastodon4jRequestException) {
                    MyLog.i(e)
                    null
                }
            }

            MyLog.q("oAuthUrl[$oAuthUrl]")

            if (oAuthUrl == null) {

                MyLog.w("cannot get oAuthUrl")
                Toast.makeText(context, "cannot get oAuthUrl", Toast.LENGTH_SHORT).show()

            } else {

                // mClientInfo is set by the time this runs, because oAuthUrl can only be non-null
                // after the assignment in the IO block.
                val intent = OAuthActivity.createIntent(this@LoginActivity, mClientInfo, oAuthUrl)
                startActivity(intent)
            }
        }
    }

    private fun startGetRequestTokenTask() {
        val editDomainName = findViewById<TextInputEditText>(R.id.instance_name)
        // The field text is passed as typed; an empty or malformed host is not checked before the
        // request.
        getRequestToken(editDomainName.text.toString())
    }

    private fun startZenraTiaAndFinish() {
        // ZenraTia の起動
        MyLog.b("ZenraTia start")
        // Uses the application context because this activity finishes immediately afterwards.
        startActivity(ZenraTiaBase.createIntent(applicationContext, 0, -1L))

        // ログイン画面の終了
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_login, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_settings) {
            // 設定画面を開く
            startActivityForResult(Intent(this, ConfigActivity::class.java), REQUEST_SETTINGS)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any result from settings, including cancel, starts ZenraTia and closes the login
        // screen.
        if (requestCode == REQUEST_SETTINGS) {
            startZenraTiaAndFinish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Config and theme are applied before super.onCreate so the theme is in effect when the
        // layout is inflated.
        TPUtil.myInitApplicationConfigForAllView(this)
        TPUtil.mySetTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Prefills the host field so the login button works without typing.
        findViewById<TextInputEditText>(R.id.instance_name).setText("mstdn.jp")

        findViewById<Button>(R.id.login_via_browser_button).setOnClickListener {
            startGetRequestTokenTask()
        }
    }


    companion object {
        /**
         * Request code matched in onActivityResult to recognize the return from ConfigActivity.
         */
        const val REQUEST_SETTINGS = 3

        fun createIntent(context: Context) : Intent {
            return Intent(context, LoginActivity::class.java)
        }
    }
}
