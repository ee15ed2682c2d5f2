/*
 * Previews timeline display settings: a RecyclerView shows three sample statuses parsed from raw
 * JSON resources, next to a child ConfigSubFragment_TimelineDisplaySettings. mStatusList is the
 * one list every adapter here renders. That lets updatePreviewUI drop the adapter, build a new one
 * from current TPConfig values and restore the scroll position without reloading data. Between
 * onStart and onStop, TEST_MY_USER_ID is registered as a fake following and follower of the stored
 * account and then removed.
 */
package com.zenratia.ui.config

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.common.util.DeviceProperties
import com.zenratia.AppBase
import com.zenratia.R
import com.zenratia.TPConfig
import com.zenratia.ThemeColor
import com.zenratia.ui.MyImageGetterForRowAdapter
import com.zenratia.ui.RecyclerViewUtil
import com.zenratia.ui.adapter.MyRowAdapterForTimeline
import com.zenratia.ui.fragments.MyFragment
import com.zenratia.ui.fragments.data.ListData
import com.zenratia.ui.fragments.data.StatusListData
import com.zenratia.util.TPUtil
import com.miderix.mastodon4j.api.entity.Status

import java.util.LinkedList

import jp.quasatro.util.MyLog

class DisplayConfigFragment : MyFragment() {

    companion object {
        const val TEST_MY_USER_ID = 8379213L
    }

    /**
     * Filled in setupPreviewList; each adapter built in reflectSettingsToView is given this same
     * list.
     */
    private val mStatusList = LinkedList<ListData>()
    private var mAdapter: MyRowAdapterForTimeline? = null

    // -------------------------------------------------------------------------
    // ライフサイクル
    // -------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {

        // Config and theme are set before super.onCreate so they are in place before any view of
        // this fragment is inflated.
        val activity: FragmentActivity? = activity

        // アプリ設定を初期化し、テーマを設定する
        TPUtil.myInitApplicationConfigForAllView(activity)

        ThemeColor.load(activity, TPConfig.theme)
        TPUtil.mySetTheme(activity)

        super.onCreate(savedInstanceState)
    }

    /**
     * The preview list is set up before the settings fragment is added; commit is asynchronous, so
     * the settings appear only after this method returns.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        MyLog.logTrace("ThemeConfigFragment.onCreateView")

        // inflate
        val view = inflater.inflate(R.layout.fragment_display_config, container, false)

        // リストの初期化
        setupPreviewList(view)

        // 表示設定 (変更するとプレビューを更新する)
        childFragmentManager.beginTransaction().replace(R.id.settings_container, ConfigSubFragment_TimelineDisplaySettings()).commit()

        // done
        return view
    }

    override fun onStart() {
        super.onStart()

        // テスト用にイレギュラーなユーザーをfollowing/follower扱いにする
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)

        // Falls back to 0 when no account id is stored. onStop reads the same key, so the fakes
        // come off the same manager only while the stored id stays unchanged.
        val myUserId = sharedPreferences.getLong("MastodonUserId", 0L)
        val fm = AppBase.getFriendFollowerIdsManagers(myUserId)
        fm.putFakeFollowingUser(TEST_MY_USER_ID)
        fm.putFakeFollowerUser(TEST_MY_USER_ID)
    }

    override fun onStop() {
        super.onStop()

        // テスト用にイレギュラーなユーザーをfollowing/follower扱いにしたものを戻す
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)

        val myUserId = sharedPreferences.getLong("MastodonUserId", 0L)
        val fm = AppBase.getFriendFollowerIdsManagers(myUserId)
        fm.removeFakeFollowingUser(TEST_MY_USER_ID)
        fm.removeFakeFollowerUser(TEST_MY_USER_ID)
    }


    /**
     * 設定値を view に反映させる
     *
     * @param view
     */
    private fun reflectSettingsToView(view: View?) {
        // Builds and installs a fresh adapter over mStatusList with the current settings; called
        // from setupPreviewList and again from updatePreviewUI.
        if (view == null) return

        val lvPreviewList = view.findViewById<View>(R.id.preview_list) as RecyclerView

        // adapter
        val config = MyRowAdapterForTimeline.Config()
        // Row events are ignored in the preview except the spoiler and sensitive buttons, which
        // flip the state kept for the row's id and redraw only that row.
        config.onRowClickListener = object : MyRowAdapterForTimeline.OnRowClickListener {
            override fun onClick(data: ListData?, position: Int, view: View?) {
                // nop
            }

            override fun onLongClick(data: ListData?, position: Int, view: View?): Boolean {
                return false  // nop
            }

            override fun onClickThumbnail(data: ListData?, position: Int) {
                // nop
            }

            override fun onClickReplyThumbnail(rowData: ListData?, position: Int) {
                // nop
            }

            override fun onClickSpoilerButton(data: ListData?, position: Int) {
                // toggle spoiler flag
                val id = data?.id
                if (id != null) {
                    flipSpoilerStatus(id)

                    // notify
                    myNotifyItemChanged(position)
                }
            }

            override fun onClickSensitiveButton(data: ListData?, position: Int) {
                // toggle nsfw flag
                val id = data?.id
                if (id != null) {
                    flipNSFW(id)

                    // notify
                    myNotifyItemChanged(position)
                }
            }

            override fun onClickQuoteArea(data: ListData?, position: Int) {
                // nop
            }

            override fun onLongClickThumbnail(data: ListData?, position: Int) = false

            override fun onClickPicture(view: View?, data: ListData?, position: Int, pictureIndex: Int) {
                // nop
            }
        }

        // テスト用に初期値の自分のUserIdを埋め込む
        config.myUserId = 1565770557L

        // ミュート処理は有効のままにする
        config.disableMute = false

        // デモ用なのでTPConfigの値を多く使う
        config.showMutualFollowMark = TPConfig.showMutualIcon
        config.showFollowCount = TPConfig.showFollowCountOnTL

        // activity!! throws if the fragment is detached. The image getter is set afterwards
        // because it needs this adapter instance.
        mAdapter = MyRowAdapterForTimeline(activity!!, this, -1, mStatusList, config)

        // イメージの非同期取得
        config.mImageGetter = MyImageGetterForRowAdapter(activity, mAdapter!!)

        TPUtil.setupRecyclerView(lvPreviewList, activity)
        lvPreviewList.adapter = mAdapter
    }

    /**
     * The adapter is created while the list is still empty; the samples are then added and
     * notifyDataSetChanged reports them. A failing resource stops the samples after it, keeps
     * those already added, and is only logged.
     */
    private fun setupPreviewList(view: View) {

        // 設定値を反映
        reflectSettingsToView(view)

        // pull to refresh は無効化する
        val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.refresh)
        swipeRefreshLayout!!.setEnabled(false)

        // リストのコンテンツを raw リソースの JSON から読み込む
        try {
            val resources = resources!!

            // 絵文字サンプル
            this.mStatusList.add(
                StatusListData(
                    AppBase.sGson.fromJson(
                        DeviceProperties.readStreamAsString(resources.openRawResource(R.raw.sample_toot1_emoji)),
                        Status::class.java
                    )
                )
            )

            // CW
            this.mStatusList.add(
                StatusListData(
                    AppBase.sGson.fromJson(
                        DeviceProperties.readStreamAsString(resources.openRawResource(R.raw.sample_toot2_cw)),
                        Status::class.java
                    )
                )
            )

            // 画像
            this.mStatusList.add(
                StatusListData(
                    AppBase.sGson.fromJson(
                        DeviceProperties.readStreamAsString(resources.openRawResource(R.raw.sample_toot3_image)),
                        Status::class.java
                    )
                )
            )

            mAdapter?.notifyDataSetChanged()

        } catch (e: Exception) {
            MyLog.i(e)
        }

    }

    // -------------------------------------------------------------------------
    // テーマカラー変更
    // -------------------------------------------------------------------------

    /**
     * プレビュー表示を更新する
     */
    fun updatePreviewUI() {

        // No view exists before onCreateView or after the view is destroyed, so there is nothing
        // to refresh.
        val view = view ?: return

        val listView = view.findViewById<View>(R.id.preview_list) as RecyclerView

        // 現在の位置を確認する
        val layoutManager = listView.layoutManager as LinearLayoutManager
        // The position is the first visible item and the offset the top pixel of the first
        // attached child; position 5 with top -40 comes back as position 5 shifted up 40 pixels.
        // With no children the offset stays 0.
        val previousPosition = layoutManager.findFirstVisibleItemPosition()
        var previousOffset = 0
        if (listView.childCount > 0) {
            val v = listView.getChildAt(0)
            previousOffset = v.top
        }

        // 設定値を反映
        reflectSettingsToView(view)

        // 元の位置に戻す
        RecyclerViewUtil.scrollToPositionWithOffset(listView, previousPosition, previousOffset)
    }

    /**
     * RecyclerView throws IllegalStateException when notified during layout or scroll; here that
     * is logged instead of escaping the click handler.
     */
    private fun myNotifyItemChanged(position: Int) {

        try {
            mAdapter?.notifyItemChanged(position)

        } catch (e: Exception) {
            MyLog.logError(e.localizedMessage, e)
        }
    }

    // -------------------------------------------------------------------------
    // dummy
    // -------------------------------------------------------------------------

    override fun onActivatedOnViewPager() {
        // nop
    }

    /**
     * The preview never has unread items.
     */
    override fun getUnreadCount(): Int {
        return 0
    }

}
