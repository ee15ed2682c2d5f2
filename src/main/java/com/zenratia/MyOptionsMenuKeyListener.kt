/*
 * Dismisses the quick-action popup when the menu key is released without repeat, consuming that
 * event; every other key event returns false and passes on.
 */
package com.zenratia

import android.view.KeyEvent
import android.view.View

import lanvatix.products.quickaction.lib.QuickAction

class MyOptionsMenuKeyListener(private val quickAction: QuickAction) : View.OnKeyListener {

	override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (event.repeatCount == 0 && event.action == KeyEvent.ACTION_UP) {
				// キーが押された状態から離れたときのイベントを処理。リピートを無視
				quickAction.popupWindow.dismiss()
				return true
			}
		}
		return false
	}

}
