/*
 * On click, passes the clicked view to the base activity's showMyOptionsMenu.
 */
package com.zenratia

import android.view.View

internal class OptionsMenuClickListener(private val helper: ZenraTiaBase.BottomToolbarHelper) : View.OnClickListener {
    override fun onClick(v: View) {
        helper.base.showMyOptionsMenu(v)
    }
}
