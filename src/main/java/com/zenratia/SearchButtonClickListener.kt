/*
 * Sends a click on the toolbar search button to the helper's search handler.
 */
package com.zenratia

import android.view.View

internal class SearchButtonClickListener(private val helper: ZenraTiaBase.BottomToolbarHelper) : View.OnClickListener {
    override fun onClick(v: View) {
        helper.onClickToolbarSearchButton()
    }
}
