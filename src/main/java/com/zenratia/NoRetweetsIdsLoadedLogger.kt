/*
 * Load listener for NoRetweetsIdsManager that only logs the finished flag it receives and takes no
 * other action.
 */
package com.zenratia

import com.zenratia.util.NoRetweetsIdsManager

import jp.quasatro.util.MyLog

class NoRetweetsIdsLoadedLogger : NoRetweetsIdsManager.OnLoadedListener {

    override fun onLoaded(finished: Boolean) {
        MyLog.b("loadNoRetweetsIds: onLoaded[$finished]")
    }
}
