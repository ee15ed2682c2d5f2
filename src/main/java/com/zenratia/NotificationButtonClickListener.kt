/*
 * Routes clicks on the bottom toolbar notification button to the helper's notification handler.
 */
package com.zenratia

import android.view.View

internal class NotificationButtonClickListener(private val helper: ZenraTiaBase.BottomToolbarHelper) : View.OnClickListener {
    override fun onClick(v: View) {
        helper.onClickToolbarNotificationButton()
    }
}
