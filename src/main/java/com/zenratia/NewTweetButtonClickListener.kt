/*
 * Forwards clicks on the bottom toolbar new-tweet button to the helper's matching handler.
 */
package com.zenratia

import android.view.View

internal class NewTweetButtonClickListener(private val helper: ZenraTiaBase.BottomToolbarHelper) : View.OnClickListener {
    override fun onClick(v: View) {
        helper.onClickToolbarNewTweetButton()
    }
}
