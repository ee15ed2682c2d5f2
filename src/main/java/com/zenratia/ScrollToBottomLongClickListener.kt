/*
 * A long press runs the same scroll-to-bottom handler as a click and always reports the event as
 * consumed.
 */
package com.zenratia

import android.view.View

internal class ScrollToBottomLongClickListener(private val helper: ZenraTiaBase.BottomToolbarHelper) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        helper.onClickToolbarScrollToBottomButton()
        return true
    }
}
