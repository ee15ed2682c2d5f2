/*
 * A long press runs the same scroll-to-top handler as a click and always reports the event as
 * consumed.
 */
package com.zenratia

import android.view.View

internal class ScrollToTopLongClickListener(private val helper: ZenraTiaBase.BottomToolbarHelper) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        helper.onClickToolbarScrollToTopButton()
        return true
    }
}
