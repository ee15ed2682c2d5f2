/*
 * Base for preference screens that are built in code rather than from XML. onCreatePreferences
 * creates an empty PreferenceScreen and passes it to the subclass through addPreferenceContents.
 * The companion helpers keep a ListPreference summary showing the label that matches the stored
 * value. Instance helpers attach icon font drawables and open an editor for the "notification"
 * preferences file.
 */
package com.zenratia.ui.config

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import com.atermenji.android.iconicdroid.IconicFontDrawable
import com.atermenji.android.iconicdroid.icon.Icon
import java.util.UnknownFormatConversionException
import jp.quasatro.util.IconUtil

abstract class ConfigFragmentBase : PreferenceFragmentCompat() {

    companion object {

        /**
         * These are ARGB colour ints for mySetIcon; DESIGN, AD and DANGER share the same value.
         */
        const val CA_ICON_COLOR_APP = -0xeb8701
        const val CA_ICON_COLOR_DESIGN = -0xbbbc
        const val CA_ICON_COLOR_AD = -0xbbbc
        const val CA_ICON_COLOR_STREAMING = -0xd8ce8
        const val CA_ICON_COLOR_DANGER = -0xbbbc // 赤

        @JvmStatic
        fun mySetListPreferenceSummary(p: ListPreference, newValue: String) {

            // summaryを更新する
            val values = p.entryValues
            val labels = p.entries
            run {
                // forEach is inline, so the return below leaves the whole function, and the empty
                // summary is set only when no entry value matches.
                values.indices.forEach { i ->
                    if (newValue == values[i]) {

                        try {
                            p.summary = labels[i]
                            // これを呼ばないと他の画面に遷移して戻ってきたときに更新されない
                            p.summary
                        } catch (e: UnknownFormatConversionException) {
                            // ListPreference formats its summary as a format string, so a label
                            // such as "50%" fails when read back; escaping it as "50%%" makes it
                            // display as "50%".
                            p.summary = labels[i].toString().replace("%", "%%")
                            // これを呼ばないと他の画面に遷移して戻ってきたときに更新されない
                            p.summary
                        }

                        return
                    }
                }
            }

            // 無効な場合は空欄
            p.summary = ""
        }

        /**
         * The summary is seeded from the stored value, and the listener then refreshes it on each
         * change.
         */
        @JvmStatic
        fun mySetListPreferenceSummaryAndChangeListener(p: ListPreference) {

            // 現在値を取得するための準備
            val currentValue = p.value

            // summaryを初期化する
            mySetListPreferenceSummary(p, currentValue)

            // 変更時のリスナを指定する
            p.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                    mySetListPreferenceSummary(p, newValue as String)
                    // Returning true lets the new value be saved; the summary is updated first
                    // from the raw new value.
                    return true
                }
            }
        }

    } // end:companion object {}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    fun mySetIcon(
        p: Preference,
        icon: Icon?,
        color: Int
    ) {

        // The drawable is built at size 32 in the given colour from the fragment's current
        // activity.
        val d: IconicFontDrawable = IconUtil.createIconicFontDrawable(activity, icon, 32, color)
        if (p.icon !== d) {

            // アイコン変更を反映
            p.icon = d
        }
    }

    abstract fun addPreferenceContents(activity: Activity, root: PreferenceScreen?)

    @SuppressLint("InlinedApi", "CommitPrefEdits")
    fun createNotificationSharedPreferencesEditor(): SharedPreferences.Editor {
        // The caller owns the returned editor and must commit or apply it to persist anything.
        return requireContext().getSharedPreferences("notification", Context.MODE_MULTI_PROCESS).edit()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

        // 設定UI構築
        activity?.let { activity ->
            preferenceScreen = preferenceManager.createPreferenceScreen(activity).apply {
                addPreferenceContents(activity, this)
            }
        }
    }

}
