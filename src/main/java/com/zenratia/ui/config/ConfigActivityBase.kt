/*
 * Configuration screen host that swaps settings fragments in R.id.mainContent under a toolbar
 * whose custom view holds the visible title TextView and a share button. onCreate must run first,
 * because the title and share helpers dereference supportActionBar and its custom view.
 * setupMainFragment installs the first screen without a back stack entry. myChangeFragment pushes
 * sub screens, saving the previous title and showing the up button. onBackPressed undoes both
 * while entries remain on the back stack.
 */
package com.zenratia.ui.config

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.zenratia.R
import com.zenratia.TPConfig
import com.zenratia.ThemeColor
import com.zenratia.util.TPUtil
import jp.quasatro.util.MyLog

open class ConfigActivityBase : AppCompatActivity() {

    /**
     * Holds the title to restore on the next back press, or null when nothing is saved. It is
     * copied from the action bar's own title, not from the custom TextView, and only one level is
     * kept.
     */
    var mOldTitle: CharSequence? = null

    companion object {

        const val REQUEST_OPEN_DOCUMENT = 1

        const val REQUEST_CREATE_DOCUMENT = 2

        const val REQUEST_EXTERNAL_STORAGE_PERMISSION = 3
    }

    /**
     * f must be non-null, since f!! throws otherwise; the title and up button are changed before
     * the transaction commits.
     */
    fun myChangeFragment(f: Fragment?, titleId: Int) {

        setActionBarTitle(titleId)
        showUpButton(true)

        // スライドアニメーション付きで置き換え、バックスタックに積む
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        // The four animations are enter, exit, popEnter and popExit, so a back press replays the
        // slide in the opposite direction.
        transaction.setCustomAnimations(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_left_exit,
                R.anim.fragment_slide_left_enter, R.anim.fragment_slide_right_exit)
        transaction.replace(R.id.mainContent, f!!)
        // This back stack entry is what makes backStackEntryCount positive, which onBackPressed
        // relies on to restore the title.
        transaction.addToBackStack(null)
        transaction.commit()

        updateShareActionBarButton(f)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home id is the up arrow enabled by showUpButton, so it behaves exactly like the
        // system back key.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    fun setupMainFragment(configMainFragmentClass: Class<out ConfigMainFragmentBase>) {
        // メインFragmentオブジェクト生成
        try {
            // ConfigMode defaults to 1; for example, an intent with ConfigMode=3 sets the search
            // title and shows ConfigSubFragment_SearchSettings, while 1 or any unknown value shows
            // the main fragment.
            val configMode = intent.getIntExtra("ConfigMode", 1)

            val f: Fragment?
            if (configMode == 1) {
                // メイン画面表示
                f = configMainFragmentClass.newInstance()
            } else if (configMode == 2) {
                // 投稿設定画面を直接表示
                // Activityカテゴリ変更
                setActionBarTitle(R.string.config_post_category)

                f = ConfigSubFragment_PublishSettings()
            } else if (configMode == 3) {
                // 検索設定画面を直接表示

                // Activityカテゴリ変更
                setActionBarTitle(R.string.config_search_category)

                f = ConfigSubFragment_SearchSettings()
            } else {
                // 不明なページは無視
                f = configMainFragmentClass.newInstance()
            }

            // Nothing is pushed onto the back stack here, so back from this first screen goes to
            // super.onBackPressed and leaves the activity.
            val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.mainContent, f!!)
            transaction.commit()

            updateShareActionBarButton(f)

        } catch (e: Exception) {
            // Any failure, such as newInstance throwing, is only logged, which leaves mainContent
            // unchanged.
            MyLog.i(e)
        }

    }

    private fun setActionBarTitle(titleId: Int) {

        // Without an action bar this returns before saving, so mOldTitle keeps its previous value.
        val abar = supportActionBar ?: return

        // タイトル退避（カテゴリ別設定画面から戻ってきた場合に元に戻す）
        mOldTitle = abar.title

        val title = getText(titleId)
        setRawTitle(title)
    }

    private fun setRawTitle(newTitle: CharSequence) {

        // タイトルの上書き
        val v = supportActionBar!!.customView.findViewById(R.id.alternativeTitle) as TextView
        v.text = newTitle
    }

    private fun showUpButton(show: Boolean) {
        val abar = supportActionBar
        if (abar != null) {
            // 戻るボタンの表示切替
            abar.setDisplayHomeAsUpEnabled(show)
            abar.setHomeButtonEnabled(show)

        }
    }

    fun restartThemeConfigFragment() {

        // テーマ設定画面として再起動
        val intent = Intent(this, ConfigActivity::class.java)
        // The new ConfigActivity receives this flag, and finish removes the current instance so
        // back does not return to it.
        intent.putExtra("RestartForThemeConfig", true)
        startActivity(intent)
        finish()
    }

    // 共有ボタンの表示を更新
    private fun updateShareActionBarButton(f: Fragment?) {

        // The share button is hidden on every call, whatever fragment is passed.
        val v = supportActionBar!!.customView.findViewById(R.id.shareButton) as ImageButton

        // 非表示
        v.visibility = View.GONE

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        MyLog.b("ConfigActivityBase.onActivityResult: request[$requestCode] result[$resultCode] data[$data]")

        // Results that carry no Intent are dropped before any ringtone extras are checked.
        if (data == null) {
            // 無視
            return
        }

        val extras = data.extras
        if (extras != null) {
            // Both ringtone extras are tested independently, so handleRingtone can run twice for
            // one result.
            if (data.hasExtra("android.intent.extra.ringtone.PICKED_URI")) {
                handleRingtone(requestCode, resultCode, data, "android.intent.extra.ringtone.PICKED_URI")
            }
            if (data.hasExtra("android.intent.extra.ringtone.CUSTOM_RINGTONE_URI")) {
                handleRingtone(requestCode, resultCode, data, "android.intent.extra.ringtone.CUSTOM_RINGTONE_URI")
            }
        }

    }

    fun handleRingtone(requestCode: Int, resultCode: Int, data: Intent, id: String) {

        MyLog.d("has ringtone extra[$id]")

        val uri: Uri? = data.getParcelableExtra(id)
    }

    override fun onBackPressed() {
        // サブ設定画面にあれば無条件でタイムライン画面に戻る
        if (supportFragmentManager.backStackEntryCount > 0) {

            // タイトル復帰
            mOldTitle?.let {
                setRawTitle(it)
                mOldTitle = null
            }

            // 戻るボタン非表示
            showUpButton(false)

            // 共有ボタンの表示を更新
            updateShareActionBarButton(null)
        }
        super.onBackPressed()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // テーマ反映
        TPUtil.myInitApplicationConfigForAllView(this)
        TPUtil.mySetThemeWithToolbar(this)

        // 画面の向きの固定
        requestedOrientation = TPConfig.screenOrientation

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_config)

        val appbar = findViewById(R.id.toolbar1) as Toolbar
        setSupportActionBar(appbar)

        val abarLayoutParams = ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT)

        val abar = supportActionBar!!
        val abarView = LayoutInflater.from(this).inflate(R.layout.actionbar_custom_item_config_activity, null) as LinearLayout
        abar.setCustomView(abarView, abarLayoutParams)
        abar.setDisplayShowCustomEnabled(true)

        // ステータスバーの色
        TPUtil.setStatusBarColor(window, ThemeColor.statusBarColor)

        abar.setBackgroundDrawable(ColorDrawable(ThemeColor.actionBarColor))

        // タイトル設定
        val v = abarView.findViewById(R.id.alternativeTitle) as TextView
        // title here still refers to the activity's title, because the local val is declared
        // later; setRawTitle replaces it at once.
        v.text = title

        // メインタイトルの設定
        val title = getString(R.string.title_activity_config)
        setRawTitle(title)

        // elevationの設定（影の表示）
        val pixel = resources.getDimensionPixelSize(R.dimen.elevation)
        abar.elevation = pixel.toFloat()
    }

    fun updatePreviewUIForTimelineDisplaySettings() {

        // 表示切替設定ダイアログのプレビューUI更新
        val f = supportFragmentManager.findFragmentById(R.id.mainContent)
        // This does nothing unless the fragment currently in mainContent is a
        // DisplayConfigFragment.
        if (f is DisplayConfigFragment) {

            f.updatePreviewUI()
        }
    }

}
