/*
 * A long press on the update button returns the helper's result, which tells Android whether the
 * event was consumed.
 */
package com.zenratia

import android.view.View

internal class UpdateButtonLongClickListener(private val helper: ZenraTiaBase.BottomToolbarHelper) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        return helper.onLongClickToolbarUpdateButton()
    }
}
