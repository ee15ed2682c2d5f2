/*
 * Keeps a tab index from construction and passes it to the base activity's jumpToTabPage when run.
 */
package com.zenratia

/**
 * 指定したタブページに移動するRunnable
 */
internal class JumpToTabPageRunnable(private val helper: ZenraTiaBase.BottomToolbarHelper, private val index: Int) : Runnable {
    override fun run() {
        helper.base.jumpToTabPage(index)
    }
}
