/*
 * Runnable that, when run, asks tp to jump to the tab page at the stored index.
 */
package com.zenratia.ui.fragments

import com.zenratia.ZenraTiaBase

internal class ToolbarSearchButtonRunnable(private val tp: ZenraTiaBase, private val index: Int) : Runnable {
	override fun run() {
		tp.jumpToTabPage(index)
	}
}
