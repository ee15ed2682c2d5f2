/*
 * A long press opens the base activity's tab list menu and always returns true to consume the
 * event.
 */
package com.zenratia

import android.view.View

internal class TabListMenuLongClickListener(private val helper: ZenraTiaBase.BottomToolbarHelper) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        helper.base.showTabListMenu()
        return true
    }
}
