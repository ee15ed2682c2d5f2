/*
 * Lets the user pick colors for each theme, switch a custom background on or off and choose a
 * background gradient level. Each choice is stored in the shared preferences under a key that ends
 * with the current theme name. The result shows live on a tab sample, the action bar, the status
 * bar and a preview list of three sample statuses. Every change takes the same path: write the
 * preference with commit, reload ThemeColor for TPConfig.theme, then call setupButtons to relabel
 * the controls and doReflectSettingsToView to rebuild the preview adapter. Long-pressing a color
 * button, or using the overflow menu, removes stored keys so the theme defaults apply again.
 */
package com.zenratia.ui.config

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon
import com.atermenji.android.iconicdroid.icon.IconicIcon
import com.google.android.gms.common.util.DeviceProperties
import com.zenratia.AppBase
import com.zenratia.C
import com.zenratia.FontSize
import com.zenratia.R
import com.zenratia.TPConfig
import com.zenratia.ThemeColor
import com.zenratia.ui.MyImageGetterForRowAdapter
import com.zenratia.ui.adapter.MyRowAdapterForTimeline
import com.zenratia.ui.adapter.MyRowAdapterUtil
import com.zenratia.ui.fragments.MyFragment
import com.zenratia.ui.fragments.data.ListData
import com.zenratia.ui.fragments.data.StatusListData
import com.zenratia.util.ColorSelectUtil
import com.zenratia.util.TPUtil
import com.miderix.mastodon4j.api.entity.Status

import java.util.LinkedList

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.IconAlertDialogUtil.IconItem
import jp.quasatro.util.IconUtil
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkUtil

import lanvatix.products.quickaction.lib.QuickAction

class ThemeConfigFragment : MyFragment() {
    
    /**
     * Preview adapter; it is replaced by a new instance each time doReflectSettingsToView runs, so
     * callers must not keep a reference to an older one.
     */
    private var mAdapter : MyRowAdapterForTimeline? = null
    /**
     * Sample rows shown in the preview; every adapter built by doReflectSettingsToView is given
     * this same list, and only setupPreviewList fills it.
     */
    private val mStatusList = LinkedList<ListData>()
    
    override fun onCreate(savedInstanceState: Bundle?) {
        val activity = activity

        // ThemeColor をロード
        TPUtil.myInitApplicationConfigForAllView(activity)
        // The setup methods called from onCreateView all read ThemeColor fields, so the colors for
        // the current theme are loaded here, before any view is built.
        ThemeColor.load(activity, TPConfig.theme)
        TPUtil.mySetTheme(activity)

        // The app-wide config, ThemeColor and theme are set up before super.onCreate runs, not
        // after it.
        super.onCreate(savedInstanceState)
    }

    /**
     * Always zero, because this screen holds only fixed sample rows.
     */
    override fun getUnreadCount() = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        MyLog.debug("ThemeConfigFragment.onCreateView")

        // set layout
        val view = inflater.inflate(R.layout.fragment_theme_config, container, false)

        // Order matters here: setupButtons reads ThemeColor and touches the activity's action bar,
        // and setupPreviewList must run last because it builds the adapter that the sample rows
        // are then reported to.
        setupToolbar(view)

        setupSpinners(view)

        setupButtons(view)

        setupPreviewList(view)
        
        return view
    }

    /**
     * Redraws one preview row; any exception from the adapter is logged and swallowed, so a failed
     * refresh leaves the row as it was drawn.
     */
    private fun myNotifyItemChanged(position: Int) {
        try {
            mAdapter?.notifyItemChanged(position)

        } catch (e : Exception) {
            MyLog.errorWithMessage(e.localizedMessage, e)
        }
    }

    /**
     * Builds a fresh adapter and config over mStatusList and attaches it to the list. Because the
     * rows are drawn again by a new adapter, colors just reloaded into ThemeColor show without
     * reusing the old adapter's state.
     */
    private fun doReflectSettingsToView(view: View) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.preview_list)

        val myRowAdapterConfig = MyRowAdapterForTimeline.Config()
        // Most row gestures do nothing in this preview; the two long-click handlers return false
        // so the event is not consumed.
        myRowAdapterConfig.onRowClickListener = object : MyRowAdapterForTimeline.OnRowClickListener {
            override fun onClick(data: ListData?, position: Int, reply_area_tapped: View?) {
            }

            override fun onClickReplyThumbnail(data: ListData?, position: Int) {
            }

            override fun onClickThumbnail(data: ListData?, position: Int) {
            }

            override fun onLongClick(data: ListData?, position: Int, reply_area_tapped: View?): Boolean {
                return false
            }

            override fun onLongClickThumbnail(data: ListData?, position: Int): Boolean {
                return false
            }

            override fun onClickPicture(tappedView: View?, data: ListData?, position: Int, imageIndex: Int) {
            }

            // Toggles the content-warning state kept for this status id, then redraws only that
            // row so the preview shows the change; a null row is ignored.
            override fun onClickSpoilerButton(data: ListData?, position: Int) {
                if (data != null) {
                    flipSpoilerStatus(data.id)
                    myNotifyItemChanged(position)
                }
            }

            // Same pattern as the spoiler button: toggle the sensitive-media state for the id,
            // then redraw the tapped row.
            override fun onClickSensitiveButton(data: ListData?, position: Int) {
                if (data != null) {
                    flipNSFW(data.id)
                    myNotifyItemChanged(position)
                }
            }

            override fun onClickQuoteArea(data: ListData?, position: Int) {
            }
        }
        // プレビュー用の固定ユーザーID
        myRowAdapterConfig.myUserId = 1565770557L
        myRowAdapterConfig.disableMute = false
        // The -1 is passed through to the adapter as it stands; this fragment is passed as the
        // owner, and mStatusList supplies the rows.
        mAdapter = MyRowAdapterForTimeline(
                activity, this, -1, mStatusList, myRowAdapterConfig
        )

        // ImageGetter は adapter を必要とするため生成後に設定する
        myRowAdapterConfig.mImageGetter = MyImageGetterForRowAdapter(activity, mAdapter)

        // The shared setup runs before the adapter is attached, so the list's layout settings are
        // in place before the first rows are bound.
        TPUtil.setupRecyclerView(recyclerView, activity)

        // set adapter
        recyclerView.adapter = mAdapter
    }

    /**
     * Removes the stored value for one color button, so the next ThemeColor.load falls back to the
     * theme's own value for that color.
     */
    @SuppressLint("ApplySharedPref")
    private fun doRestoreDefault(id: Int) {
        val pref = TPConfig.getSharedPreferences(activity).edit()
        // Example: with theme "Paris" and the bg button, the key removed is "bgColorParis".
        pref.remove(getColorPreferenceKeyFromButtonId(id))
        pref.commit()

        // 再読み込み
        ThemeColor.load(activity, TPConfig.theme)

        // view!! assumes the fragment's view still exists when the dialog's Yes button fires.
        setupButtons(view !!)

        doReflectSettingsToView(view !!)
    }

    /**
     * Removes all 13 color keys plus the gradient level for the current theme only; the customBg
     * flag and the settings of other themes are left as stored.
     */
    private fun doRestoreDefaultAll() {
        val ids = intArrayOf(
                R.id.bg_button,
                R.id.bg_mention_button,
                R.id.bg_rt_button,

                R.id.title_button,
                R.id.date_button,
                R.id.read_button,

                R.id.body_button,
                R.id.mention_button,
                R.id.mytweet_button,

                R.id.url_button,
                R.id.tab_button,
                R.id.actionbar_button,
                R.id.statusbar_button
        )

        val pref = TPConfig.getSharedPreferences(activity).edit()
        for (i in ids.indices) {
            pref.remove(getColorPreferenceKeyFromButtonId(ids[i]))
        }

        // The gradient key is not tied to a button id, so it is removed here by its own name.
        pref.remove("bgGradDiffLevel" + TPConfig.theme)
        pref.commit()

        // 再読み込み
        ThemeColor.load(activity, TPConfig.theme)

        setupButtons(view !!)

        doReflectSettingsToView(view !!)
    }

    /**
     * Choices are already written as each one is made, so leaving the screen only needs the
     * activity's back navigation.
     */
    private fun doSaveAndFinish() {
        // 設定画面終了

        activity !!.onBackPressed()
    }

    /**
     * Maps a color button id to its preference key by adding the current theme name as a suffix,
     * e.g. title_button with theme "Paris" gives "titleTextColorParis". Any other id gives null.
     */
    private fun getColorPreferenceKeyFromButtonId(id: Int): String? {
        val theme = TPConfig.theme

        return when (id) {
            R.id.bg_button -> "bgColor" + theme
            R.id.bg_mention_button -> "bgMentionColor" + theme
            R.id.bg_rt_button -> "bgRtColor" + theme
            R.id.title_button -> "titleTextColor" + theme
            R.id.date_button -> "dateTextColor" + theme
            R.id.read_button -> "readTextColor" + theme
            R.id.body_button -> "bodyTextColor" + theme
            R.id.mention_button -> "mentionTextColor" + theme
            R.id.mytweet_button -> "mytweetTextColor" + theme
            R.id.url_button -> "urlColor" + theme
            R.id.tab_button -> "tabColor" + theme
            R.id.actionbar_button -> "actionBarColor" + theme
            R.id.statusbar_button -> "statusBarColor" + theme

            else -> null
        }
    }

    /**
     * Shared by all color buttons; it chooses the current color and dialog title from the clicked
     * button's id, so a new button needs a branch both here and in
     * getColorPreferenceKeyFromButtonId.
     */
    private val onColorButtonClickListener = View.OnClickListener { v ->
        val colorInt: Int
        val titleId: Int

        // Every branch must assign both colorInt and titleId; the else branch leaves the listener
        // early, so the vals are never read unassigned.
        when (v.id) {

            R.id.bg_button -> {
                colorInt = ThemeColor.bgColor
                titleId = R.string.theme_change_bg
            }

            R.id.bg_mention_button -> {
                colorInt = ThemeColor.bgMentionColor
                titleId = R.string.theme_bg_reply_for_me
            }

            R.id.bg_rt_button -> {
                colorInt = ThemeColor.bgRtColor
                titleId = R.string.theme_bg_rt
            }

            R.id.title_button -> {
                colorInt = ThemeColor.titleTextColor
                titleId = R.string.theme_title
            }

            R.id.date_button -> {
                colorInt = ThemeColor.dateTextColor
                titleId = R.string.theme_date_rt
            }

            R.id.read_button -> {
                colorInt = ThemeColor.readTextColor
                titleId = R.string.theme_body_read
            }


            R.id.body_button -> {
                colorInt = ThemeColor.bodyTextColor
                titleId = R.string.theme_body
            }

            R.id.mention_button -> {
                colorInt = ThemeColor.mentionTextColor
                titleId = R.string.theme_body_reply_for_me
            }

            R.id.mytweet_button -> {
                colorInt = ThemeColor.mytweetTextColor
                titleId = R.string.theme_body_my_toot
            }


            R.id.tab_button -> {
                colorInt = ThemeColor.tabColor
                titleId = R.string.theme_tab
            }

            R.id.url_button -> {
                colorInt = ThemeColor.urlColor
                titleId = R.string.theme_name_url_hashtag
            }

            R.id.actionbar_button -> {
                colorInt = ThemeColor.actionBarColor
                titleId = R.string.theme_actionbar
            }

            R.id.statusbar_button -> {
                colorInt = ThemeColor.statusBarColor
                titleId = R.string.theme_statusbar
            }

            else -> {
                // An unknown id is only logged, and no color menu opens.
                MyLog.warn("id不明 : " + v.id)
                return@OnClickListener
            }
        }

        // The button itself is passed on as the anchor, so its id later picks the key that the
        // chosen color is saved under.
        showColorSelectMenu(v, colorInt, titleId)
    }

    /**
     * Opens the shared color picker starting from the current color; the choice goes back through
     * selectColor with the same anchor view.
     */
    private fun showColorSelectMenu(anchor: View, initialColor: Int, colorSelectMenuTitleId: Int) {
        ColorSelectUtil.showColorSelectMenu(
                activity,
                initialColor,
                colorSelectMenuTitleId,
                object : ColorSelectUtil.OnColorSelectedListener {
                    override fun onColorSelected(colorInt: Int) {
                        selectColor(anchor, colorInt)
                    }
                }
        )
    }

    /**
     * Returning true consumes the long press, so the click listener does not also open the color
     * picker after the restore dialog.
     */
    private val onColorButtonLongClickListener = View.OnLongClickListener { v ->
        showRestoreDefaultConfirmDialog(v.id)
        true
    }

    /**
     * Saves the picked color for the anchor button under the current theme's key, then refreshes
     * every control and the preview.
     */
    @SuppressLint("ApplySharedPref")
    private fun selectColor(v: View, color: Int) {
        // テーマ別に保存
        val prefKey = getColorPreferenceKeyFromButtonId(v.id)
        val pref = TPConfig.getSharedPreferences(activity)
        // If no preferences object is returned, nothing is saved and the screen is not refreshed.
        if (pref != null) {
            val editPref = pref.edit()
            // The color is stored as text made by ThemeColor.color2text, and setupColorButton uses
            // the same text to label the button.
            editPref.putString(prefKey, ThemeColor.color2text(color))
            editPref.commit()

            // 再読み込み
            ThemeColor.load(activity, TPConfig.theme)

            // Both refresh steps read the ThemeColor just reloaded, so they must come after
            // ThemeColor.load.
            setupButtons(view !!)

            doReflectSettingsToView(view !!)
        }
    }

    /**
     * Applies the loaded ThemeColor to every control. It runs on each change, so it sets listeners
     * again and recomputes enabled states rather than keeping any state of its own.
     */
    @SuppressLint("SetTextI18n", "ApplySharedPref")
    private fun setupButtons(view: View) {
        // タブのサンプル
        val sptTabHeader = view.findViewById<TextView>(R.id.tab_preview)
        sptTabHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, (FontSize.listTitleSize + 2).toFloat())
        sptTabHeader.setBackgroundColor(ThemeColor.tabColor)
        val tabTitle = getString(R.string.theme_timeline)
        // The title is padded with one space before and two after. Example: for a four-letter
        // title the string is seven characters long, and the white span covers indexes 1 to 5,
        // which is exactly the title.
        val tabstr = SpannableStringBuilder(" " + tabTitle + "  ")
        tabstr.setSpan(ForegroundColorSpan(Color.WHITE), 1, 1 + tabTitle.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        TPUtil.setViewPagerIcon(activity, tabstr, EntypoIcon.LIST)
        sptTabHeader.text = tabstr

        // アクションバーのサンプル
        (activity as AppCompatActivity).supportActionBar!!.setBackgroundDrawable(ColorDrawable(ThemeColor.actionBarColor))

        // ステータスバーの色
        TPUtil.setStatusBarColor(activity !!.window, ThemeColor.statusBarColor)

        // カスタム背景
        val checkBoxCB = view.findViewById<CheckBox>(R.id.custom_bg_check)
        // Loaded from ThemeColor, so the box matches the stored per-theme flag after any reload.
        checkBoxCB.isChecked = ThemeColor.customBg
        // Stores the new checked state under "customBg" plus the theme name, then reloads and
        // redraws. That redraw re-runs this method, which enables or disables the background
        // buttons below.
        checkBoxCB.setOnClickListener {
            // 保存
            val pref = TPConfig.getSharedPreferences(activity).edit()
            pref.putBoolean("customBg" + TPConfig.theme, checkBoxCB.isChecked)
            pref.commit()

            // 再読み込み
            ThemeColor.load(activity, TPConfig.theme)

            setupButtons(this@ThemeConfigFragment.view !!)

            doReflectSettingsToView(this@ThemeConfigFragment.view !!)
        }

        setupColorButton(view, R.id.bg_button, ThemeColor.bgColor)
        setupColorButton(view, R.id.bg_mention_button, ThemeColor.bgMentionColor)
        setupColorButton(view, R.id.bg_rt_button, ThemeColor.bgRtColor)
        // The background color, mention, retweet and gradient controls can be used only while the
        // custom background is on.
        view.findViewById<View>(R.id.bg_button).isEnabled = ThemeColor.customBg
        view.findViewById<View>(R.id.bg_mention_text).isEnabled = ThemeColor.customBg
        view.findViewById<View>(R.id.bg_mention_button).isEnabled = ThemeColor.customBg
        view.findViewById<View>(R.id.bg_rt_text).isEnabled = ThemeColor.customBg
        view.findViewById<View>(R.id.bg_rt_button).isEnabled = ThemeColor.customBg

        // 背景グラデーション
        view.findViewById<View>(R.id.bggrad_text).isEnabled = ThemeColor.customBg
        view.findViewById<View>(R.id.bggrad_button).isEnabled = ThemeColor.customBg

        // The gradient button opens its own level menu instead of the shared color picker.
        val bgGradButton = view.findViewById<Button>(R.id.bggrad_button)
        bgGradButton.setOnClickListener { showGradColorSelectMenu() }
        // setAllCaps is called by reflection with false, so the gradient label keeps its case; any
        // failure is only logged and the label keeps the button's default caps setting.
        try {
            val method = Button::class.java.getMethod("setAllCaps", Boolean::class.javaPrimitiveType)
            method.invoke(bgGradButton, false)  // 大文字を無効に
        } catch (e : Exception) {
            MyLog.error(e)
        }

        // Labels the gradient button with the name of the matching selectable level. The loop does
        // not break, so if a level is listed twice the last matching name wins.
        run {
            var selected = false
            for (i in C.SELECTABLE_GRAD_DIFF_LEVELS.indices) {
                val curLevel = C.SELECTABLE_GRAD_DIFF_LEVELS[i]
                if (ThemeColor.bgGradDiffLevel == curLevel) {
                    bgGradButton.text = C.SELECTABLE_GRAD_COLOR_NAMES[i]
                    selected = true
                }
            }

            // A level that is not in the list gets a fallback label: 256 shows "None", and any
            // other value shows a sign plus two-digit hex, e.g. -16 gives "-10" and 10 gives "0a".
            if (! selected) {
                bgGradButton.text = if (ThemeColor.bgGradDiffLevel == 256) {
                    "None"
                } else {
                    val gradLevel = ThemeColor.bgGradDiffLevel
                    (if (gradLevel < 0) "-" else "") + String.format("%02x", Math.abs(ThemeColor.bgGradDiffLevel))
                }
            }
        }

        setupColorButton(view, R.id.title_button, ThemeColor.titleTextColor)
        setupColorButton(view, R.id.date_button, ThemeColor.dateTextColor)
        setupColorButton(view, R.id.body_button, ThemeColor.bodyTextColor)
        setupColorButton(view, R.id.mention_button, ThemeColor.mentionTextColor)
        setupColorButton(view, R.id.mytweet_button, ThemeColor.mytweetTextColor)
        setupColorButton(view, R.id.read_button, ThemeColor.readTextColor)

        setupColorButton(view, R.id.url_button, ThemeColor.urlColor)
        setupColorButton(view, R.id.tab_button, ThemeColor.tabColor)
        setupColorButton(view, R.id.actionbar_button, ThemeColor.actionBarColor)
        setupColorButton(view, R.id.statusbar_button, ThemeColor.statusBarColor)
    }

    /**
     * Labels one color button with its color text, marks it as the theme default when no key is
     * stored for it, and draws a swatch of that color on its left.
     */
    private fun setupColorButton(parent: View, buttonId: Int, color: Int) {
        val button = parent.findViewById<Button>(buttonId)

        // テキスト内容を設定
        val color2text = ThemeColor.color2text(color)
        val prefKey = getColorPreferenceKeyFromButtonId(buttonId)

        // Example: a color with no stored key shows its color text followed by the localized
        // "default" word in parentheses; once a color is picked, only the color text remains.
        button.text = if (! TPConfig.getSharedPreferences(activity).contains(prefKey)) {
            // 未設定状態なので「テーマデフォルト値」に擬す
            color2text + " " + "(" + getString(R.string.theme_default) + ")"
        } else {
            color2text
        }

        // 色見本のアイコンを付ける
        button.setCompoundDrawablesWithIntrinsicBounds(
                IconUtil.createIconDrawable(activity, EntypoIcon.STOP, 32, color)
                , null, null, null)

        // Both listeners are shared instances that work out what to do from the button's id.
        button.setOnClickListener(onColorButtonClickListener)
        button.setOnLongClickListener(onColorButtonLongClickListener)
    }

    /**
     * The adapter is created first, so the notify call after the sample rows are loaded reaches
     * the adapter that is on screen.
     */
    private fun setupPreviewList(view: View) {
        // リストの設定を反映し、Adapterも設定する
        doReflectSettingsToView(view)

        // 更新を無効化
        val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.refresh)
        // The preview has nothing to reload, so pull-to-refresh is turned off.
        swipeRefreshLayout.isEnabled = false

        // サンプルのJSONからデータを作成
        try {
            // Each raw resource is read as a string and parsed with Gson into a Status. If any
            // step throws, the error is logged and the rows already added stay in the list.
            mStatusList.add(
                    StatusListData(
                            AppBase.sGson.fromJson(
                                    DeviceProperties.readStreamAsString(resources.openRawResource(R.raw.sample_toot1_emoji))
                                    , Status::class.java
                            )
                    )
            )
            mStatusList.add(
                    StatusListData(
                            AppBase.sGson.fromJson(
                                    DeviceProperties.readStreamAsString(resources.openRawResource(R.raw.sample_toot2_cw))
                                    , Status::class.java
                            )
                    )
            )
            mStatusList.add(
                    StatusListData(
                            AppBase.sGson.fromJson(
                                    DeviceProperties.readStreamAsString(resources.openRawResource(R.raw.sample_toot3_image))
                                    , Status::class.java
                            )
                    )
            )

            // The rows are added after the adapter exists, so it must be told the whole data set
            // has changed.
            mAdapter?.notifyDataSetChanged()

        } catch (e : Exception) {
            MyLog.error(e)
        }
    }

    /**
     * Fills the theme spinner from C.PREF_THEME_ENTRIES and selects the stored theme. Choosing a
     * different entry saves it under "Theme" and restarts this screen.
     */
    private fun setupSpinners(view: View) {
        // テーマ

        val adapterTheme = ArrayAdapter<String>(
                activity !!, android.R.layout.simple_spinner_item
        )
        adapterTheme.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        for (entry in C.PREF_THEME_ENTRIES) {
            adapterTheme.add(entry)
        }
        val spinnerTheme = view.findViewById<Spinner>(R.id.theme_spinner)
        spinnerTheme.adapter = adapterTheme
        // The listener's own flag lets it ignore the first selection event, which the spinner
        // fires when it is first set up, not because the user picked anything.
        spinnerTheme.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            private var mInitializingSpinners = true

            @SuppressLint("ApplySharedPref")
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Without this skip, opening the screen would save the current theme and restart
                // the fragment again in a loop.
                if (mInitializingSpinners) {
                    MyLog.debug("skip by initializing")
                    mInitializingSpinners = false
                    return
                }

                // 設定を保存
                val pref = TPConfig.getSharedPreferences(activity).edit()
                // The position indexes the same entries array that filled the adapter, so the
                // stored string matches the entry shown.
                pref.putString("Theme", C.PREF_THEME_ENTRIES[position])
                pref.commit()

                // テーマ設定画面を再起動して設定を適用
                (activity as ConfigActivity).restartThemeConfigFragment()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // 現在の設定を選択肢に反映
        val curTheme = TPConfig.getSharedPreferences(activity).getString("Theme", "Paris")
        // The default "Paris" is used when no theme is stored; if the stored name is not in the
        // list, no selection is made and the spinner stays at its first entry.
        for (i in C.PREF_THEME_ENTRIES.indices) {
            if (C.PREF_THEME_ENTRIES[i] == curTheme) {
                spinnerTheme.setSelection(i)
                break
            }
        }
    }

    /**
     * Sizes the toolbar from the configured height and picks light or dark icon and text colors to
     * suit the current theme.
     */
    private fun setupToolbar(view: View) {
        // ツールバー
        val toolbar = view.findViewById<LinearLayout>(R.id.toolbar)
        val toolbarLayoutParams = toolbar.layoutParams
        // TPConfig.toolbarHeight is in dp and is converted to pixels before being set on the
        // layout params.
        toolbarLayoutParams.height = TkUtil.dpToPxInt(activity, TPConfig.toolbarHeight)
        toolbar.layoutParams = toolbarLayoutParams

        // メニューボタン
        val menuButton = view.findViewById<ImageButton>(R.id.menu_button)
        // The overflow icon is chosen to match the theme: the light variant for light themes and
        // the dark variant otherwise.
        menuButton.setImageResource(
                if (ThemeColor.isLightTheme(TPConfig.theme)) {
                    R.drawable.ic_menu_moreoverflow_normal_holo_light
                } else {
                    R.drawable.ic_menu_moreoverflow_normal_holo_dark
                }
        )
        menuButton.setOnClickListener { v -> showMyOptionsMenu(v) }

        val okButton = view.findViewById<Button>(R.id.ok_button)
        okButton.setOnClickListener { doSaveAndFinish() }

        // カスタムテーマ設定のOKボタンを微調整
        okButton.setTextColor(
                if (ThemeColor.isLightTheme(TPConfig.theme)) Color.BLACK else Color.WHITE
        )
    }

    /**
     * Builds a pop-up menu anchored to the menu button, with a single restore-all entry.
     */
    private fun showMyOptionsMenu(anchor : View?) {
        // プルダウンメニューを生成
        val qa = QuickAction(anchor)

        // restore default
        run {
            TPUtil.addQuickActionItem(
                    qa
                    , getString(R.string.menu_restore_default)
                    , IconUtil.createIconDrawable(activity, EntypoIcon.BACK, 32, TPConfig.funcColorConfig)
                    , {
                        // The pop-up is closed before the confirm dialog opens, so the two are not
                        // shown at the same time.
                        qa.popupWindow.dismiss()
                        showRestoreDefaultAllConfirmDialog()
                    }
            )
        }

        // The animation mode and display mode values are passed to QuickAction as they stand.
        qa.animationStyleMode = 5
        qa.setMode(2)
        qa.show()
    }

    /**
     * Asks for confirmation before restoring all defaults. The two branches differ only in which
     * AlertDialog builder is used, chosen by MyAlertDialog.useFrameworkDialog.
     */
    private fun showRestoreDefaultAllConfirmDialog() {
        if (MyAlertDialog.useFrameworkDialog) {

            val bld = AlertDialog.Builder(activity)
            bld.setTitle(R.string.menu_restore_default)
            bld.setMessage(R.string.restore_default_confirm)
            bld.setPositiveButton(R.string.common_yes) { dialog, which -> doRestoreDefaultAll() }
            // A null listener on No just closes the dialog, and nothing is changed.
            bld.setNegativeButton(R.string.common_no, null)
            MyAlertDialog(bld.create()).show()

        } else {

            val bld = androidx.appcompat.app.AlertDialog.Builder(activity)
            bld.setTitle(R.string.menu_restore_default)
            bld.setMessage(R.string.restore_default_confirm)
            bld.setPositiveButton(R.string.common_yes) { dialog, which -> doRestoreDefaultAll() }
            bld.setNegativeButton(R.string.common_no, null)
            MyAlertDialog(bld.create()).show()
        }
    }

    /**
     * Same dialog as the restore-all one, but Yes restores only the color for the long-pressed
     * button id captured here.
     */
    private fun showRestoreDefaultConfirmDialog(buttonId: Int) {
        if (MyAlertDialog.useFrameworkDialog) {

            val bld = AlertDialog.Builder(activity)
            bld.setTitle(R.string.menu_restore_default)
            bld.setMessage(R.string.restore_default_confirm)
            bld.setPositiveButton(R.string.common_yes) { dialog, which -> doRestoreDefault(buttonId) }
            bld.setNegativeButton(R.string.common_no, null)
            MyAlertDialog(bld.create()).show()

        } else {

            val bld = androidx.appcompat.app.AlertDialog.Builder(activity)
            bld.setTitle(R.string.menu_restore_default)
            bld.setMessage(R.string.restore_default_confirm)
            bld.setPositiveButton(R.string.common_yes) { dialog, which -> doRestoreDefault(buttonId) }
            bld.setNegativeButton(R.string.common_no, null)
            MyAlertDialog(bld.create()).show()
        }
    }

    @SuppressLint("ApplySharedPref")
    private fun showGradColorSelectMenu() {
        // Returns at once if the fragment is no longer attached, because every builder below needs
        // the activity.
        val activity = activity ?: return

        val builderFramework: AlertDialog.Builder?
        val builderActionBar: androidx.appcompat.app.AlertDialog.Builder?
        if (MyAlertDialog.useFrameworkDialog) {
            builderFramework = AlertDialog.Builder(activity)
            builderActionBar = null
        } else {
            builderActionBar = androidx.appcompat.app.AlertDialog.Builder(activity)
            builderFramework = null
        }

        // Exactly one of the two builders is non-null, so every step checks the framework builder
        // first and otherwise uses the appcompat one.
        if (builderFramework != null) {
            builderFramework.setTitle(R.string.theme_gradation)
        } else {
            builderActionBar!!.setTitle(R.string.theme_gradation)
        }

        // One item is added for each selectable level, in the same order as
        // C.SELECTABLE_GRAD_DIFF_LEVELS, so the tapped index maps straight back to a level.
        val items = ArrayList<IconItem>()
        for (i in C.SELECTABLE_GRAD_DIFF_LEVELS.indices) {
            val levelDiff = C.SELECTABLE_GRAD_DIFF_LEVELS[i]

            // Each item's swatch shows the bottom gradient color that this level would produce
            // from the current background color.
            val gradColor = MyRowAdapterUtil.makeBottomGradColor(ThemeColor.bgColor, levelDiff)

            val icon : Icon
            // A check mark marks the level that is stored now; all other levels show a plain
            // square.
            if (ThemeColor.bgGradDiffLevel == levelDiff) {
                // 選択中
                icon = EntypoIcon.CHECK

            } else {
                // 未選択
                icon = IconicIcon.STOP
            }
            val item = IconUtil.createIconItem(
                    activity
                    , C.SELECTABLE_GRAD_COLOR_NAMES[i]
                    , icon
                    , gradColor)
            items.add(item)
        }

        val adapter = DeviceProperties.createAdapter(activity, items)
        val select = object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                // Indexes outside the list are ignored, so only a real item tap saves a level.
                if (which >= 0 && which < items.size) {
                    // 保存
                    val pref = TPConfig.getSharedPreferences(this@ThemeConfigFragment.activity).edit()
                    // The level is stored as an int under "bgGradDiffLevel" plus the theme name,
                    // the same key that doRestoreDefaultAll removes.
                    pref.putInt("bgGradDiffLevel" + TPConfig.theme, C.SELECTABLE_GRAD_DIFF_LEVELS[which])
                    pref.commit()

                    // 再読み込み
                    ThemeColor.load(this@ThemeConfigFragment.activity, TPConfig.theme)

                    setupButtons(view !!)

                    doReflectSettingsToView(view !!)
                }
            }
        }

        if (builderFramework != null) {
            builderFramework.setAdapter(adapter, select)
        } else {
            builderActionBar!!.setAdapter(adapter, select)
        }

        (builderFramework?.create()?.let{
            // The dialog is created from whichever builder was made and wrapped in MyAlertDialog
            // before it is shown.
            MyAlertDialog(it)
        }?: MyAlertDialog(builderActionBar!!.create())).show()
    }

    /**
     * Nothing needs to happen when this page becomes active, because the screen is fully set up in
     * onCreateView.
     */
    override fun onActivatedOnViewPager() {
    }

}
