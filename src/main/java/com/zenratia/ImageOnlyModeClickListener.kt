/*
 * On click, calls switchImageOnlyMode on the toolbar helper's base activity.
 */
package com.zenratia

import android.view.View

internal class ImageOnlyModeClickListener(private val helper: ZenraTiaBase.BottomToolbarHelper) : View.OnClickListener {
    override fun onClick(v: View) {
        helper.base.switchImageOnlyMode()
    }
}
