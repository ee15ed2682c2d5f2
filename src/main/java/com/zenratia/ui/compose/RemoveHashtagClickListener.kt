/*
 * Confirms a hashtag removal: it removes the entry at position, saves the list through
 * HashTagUtil, then runs afterLogic.
 */
package com.zenratia.ui.compose

import android.app.Activity
import android.content.DialogInterface
import com.zenratia.TPConfig
import com.zenratia.util.HashTagUtil
import java.util.LinkedList

internal class RemoveHashtagClickListener(private val recentHashtags: LinkedList<String>, private val position: Int, private val activity: Activity, private val afterLogic: Runnable) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // position must be within recentHashtags, or removeAt throws before anything is saved.
        recentHashtags.removeAt(position)
        HashTagUtil.saveHashtags(TPConfig.getSharedPreferences(activity), recentHashtags)

        afterLogic.run()
    }
}
