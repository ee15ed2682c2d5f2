/*
 * Delegates a click on the scroll-to-top toolbar button to the helper's scroll handler.
 */
package com.zenratia

import android.view.View

internal class ScrollToTopClickListener(private val helper: ZenraTiaBase.BottomToolbarHelper) : View.OnClickListener {
    override fun onClick(v: View) {
        helper.onClickToolbarScrollToTopButton()
    }
}
