/*
 * Forwards a click on the toolbar update button to the helper's update handler.
 */
package com.zenratia

import android.view.View

internal class UpdateButtonClickListener(private val helper: ZenraTiaBase.BottomToolbarHelper) : View.OnClickListener {
    override fun onClick(v: View) {
        helper.onClickToolbarUpdateButton()
    }
}
