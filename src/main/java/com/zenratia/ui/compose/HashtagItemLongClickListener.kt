/*
 * Long-pressing a recent-hashtag row asks TootComposeActivity.confirmRemoveHashtag about removing
 * it. Its callback drops the same position from the shown items and refreshes the adapter, or
 * dismisses the dialog when no hashtags remain.
 */
package com.zenratia.ui.compose

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import java.util.ArrayList
import java.util.LinkedList
import jp.quasatro.ui.MyAlertDialog

internal class HashtagItemLongClickListener(
    private val activity: TootComposeActivity,
    private val recentHashtags: LinkedList<String>,
    private val items: ArrayList<*>,
    private val adapter: ArrayAdapter<*>,
    private val dialog: MyAlertDialog
) : AdapterView.OnItemLongClickListener {

    override fun onItemLongClick(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ): Boolean {
        // Positions outside recentHashtags are consumed without any prompt.
        if (position < 0 || position >= recentHashtags.size) {
            return true
        }

        TootComposeActivity.confirmRemoveHashtag(activity, position, recentHashtags) {
            // items is only changed while hashtags remain, so the row index still matches the
            // list.
            if (recentHashtags.size >= 1) {
                items.removeAt(position)
                adapter.notifyDataSetChanged()
            } else {
                this.dialog.dismiss()
            }
        }
        return true
    }
}
