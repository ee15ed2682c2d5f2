/*
 * Builds the debug dialogs shown over the ZenraTiaBase activity held in mp. showDebugMenu is the
 * entry point. It fills two parallel lists, one of labels and one of optional Runnables, and its
 * click listener runs the action stored at the tapped index; a null action marks an
 * information-only row such as database sizes, row counts, timeline counts or heap figures. Every
 * dialog is built the same way: exactly one of two builders, framework or AppCompat, is created
 * according to MyAlertDialog.useFrameworkDialog, and each setter is called on both through safe
 * calls so only the live one acts. The cache browser recurses into subdirectories and hands plain
 * files to the copy confirmation.
 */
package com.zenratia.presenter

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Debug
import android.os.SystemClock
import android.view.View
import android.widget.AdapterView
import android.widget.Toast
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.google.android.gms.common.util.DeviceProperties
import com.zenratia.AppBase
import com.zenratia.ImageCache
import com.zenratia.LabelColor
import com.zenratia.ZenraTiaBase
import com.zenratia.R
import com.zenratia.Stats
import com.zenratia.TPConfig
import com.zenratia.db.MyDatabaseUtil
import com.zenratia.db.MyRawDataSQLite
import com.zenratia.main.AutoCacheDeleteTask
import com.zenratia.ui.fragments.TimelineFragment
import com.zenratia.ui.fragments.data.StatusListData
import com.zenratia.util.AccountUtil
import com.zenratia.util.StorageUtil
import com.zenratia.util.TPUtil
import java.io.File
import java.util.Arrays
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.IconAlertDialogUtil.IconItem
import jp.quasatro.util.IconUtil
import jp.quasatro.util.MyAsyncTask
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkConfig

/**
 * mp is the Context for every builder, toast and intent here, and it also supplies the handler,
 * pager, fragments and pane info that the methods read.
 */
class ShowDebugMenuPresenter(@JvmField val mp: ZenraTiaBase) {

    /**
     * Lists the raw ids held by the no-retweets manager of the main account, with a title such as
     * "3 ids for [id]". The labels are copied into a String array while the dialog is built, so
     * the Refresh button's call to mp.loadNoRetweetsIds(true) does not change the rows already on
     * screen.
     */
    private fun showNoRetweetsIds() {
        // Only one of ad and ad2 is non-null, because both builders test the same flag with
        // opposite conditions; this pattern repeats in every dialog below.
        val ad = if (MyAlertDialog.useFrameworkDialog) {
            AlertDialog.Builder(mp)
        } else null

        val ad2 = if (!MyAlertDialog.useFrameworkDialog) {
            androidx.appcompat.app.AlertDialog.Builder(mp)
        } else null

        val mainAccountId = AccountUtil.getMainAccountId(mp)
        val noRetweetsIdsManager = AppBase.getNoRetweetsIdsManager(mainAccountId)

        val ids = noRetweetsIdsManager.rawHash

        val title = ids.size.toString() + " ids for [" + mainAccountId + "]"
        ad?.setTitle(title)
        ad2?.setTitle(title)

        // A for-in loop over the collection has no index, so i tracks the array slot. Rows follow
        // the iteration order of rawHash, and an empty collection gives an empty list titled "0
        // ids for [...]".
        val items = arrayOfNulls<String>(ids.size)
        var i = 0
        for (id in ids) {
            items[i] = "" + id
            i++
        }
        ad?.setItems(items, null)
        ad2?.setItems(items, null)

        val oc = DialogInterface.OnClickListener { dialog, which ->
            val idList = LongArray(ids.size)
            var i1 = 0
            for (l in ids) {
                idList[i1] = l
                i1++
            }
        }
        ad?.setPositiveButton("Lookup", oc)
        ad2?.setPositiveButton("Lookup", oc)

        ad?.setItems(items, null)
        ad2?.setItems(items, null)

        ad?.setNegativeButton(R.string.common_cancel, null)
        ad2?.setNegativeButton(R.string.common_cancel, null)

        val oc2 = DialogInterface.OnClickListener { dialog, which ->
            mp.loadNoRetweetsIds(true)
        }
        ad?.setNeutralButton("Refresh", oc2)
        ad2?.setNeutralButton("Refresh", oc2)

        ad?.show()
        ad2?.show()
    }

    /**
     * On Yes, copies the file at path into the app files directory from StorageUtil, keeping its
     * name: "/x/y/b.png" becomes "<dir>/b.png". If that directory is null, an error is logged and
     * no toast appears; otherwise a toast reports done or error according to the Boolean that
     * copyFile returns.
     */
    fun showCopyConfirmDialog(path: String) {
        val ad = if (MyAlertDialog.useFrameworkDialog) {
            AlertDialog.Builder(mp)
        } else null

        val ad2 = if (!MyAlertDialog.useFrameworkDialog) {
            androidx.appcompat.app.AlertDialog.Builder(mp)
        } else null

        ad?.setTitle("Copy to Storage?")
        ad2?.setTitle("Copy to Storage?")
        // The two listeners have the same body because the framework and AppCompat builders are
        // distinct types with separate setPositiveButton methods.
        ad?.setPositiveButton(R.string.common_yes) { dialog, which ->
            val srcFile = File(path)
            val storageDirPath = StorageUtil.getInternalStorageAppFilesDirectoryAsFile(mp)
            if (storageDirPath == null) {
                MyLog.logError("error: media not mounted. [$path]")
                return@setPositiveButton
            }
            val newFilePath = storageDirPath.absolutePath + "/" + srcFile.name
            val result = DeviceProperties.copyFile(srcFile, File(newFilePath))
            Toast.makeText(mp, (if (result) "Copy done[" else "Copy error[") + newFilePath + "]", Toast.LENGTH_LONG).show()
        }

        ad2?.setPositiveButton(R.string.common_yes) { dialog, which ->
            val srcFile = File(path)
            val storageDirPath = StorageUtil.getInternalStorageAppFilesDirectoryAsFile(mp)
            if (storageDirPath == null) {
                MyLog.logError("error: media not mounted. [$path]")
                return@setPositiveButton
            }
            val newFilePath = storageDirPath.absolutePath + "/" + srcFile.name
            val result = DeviceProperties.copyFile(srcFile, File(newFilePath))
            Toast.makeText(mp, (if (result) "Copy done[" else "Copy error[") + newFilePath + "]", Toast.LENGTH_LONG).show()
        }

        ad?.setNegativeButton(R.string.common_no, null)
        ad2?.setNegativeButton(R.string.common_no, null)

        ad?.show()
        ad2?.show()
    }

    /**
     * menuItems and menuActions must stay index-aligned. Every label added is paired with exactly
     * one action, which may be null, because the click listener uses the tapped position as an
     * index into menuActions. Adding a label without its action would shift every later row onto
     * the wrong action.
     */
    fun showDebugMenu() {

        val ad = if (MyAlertDialog.useFrameworkDialog) {
            AlertDialog.Builder(mp)
        } else null

        val ad2 = if (!MyAlertDialog.useFrameworkDialog) {
            androidx.appcompat.app.AlertDialog.Builder(mp)
        } else null

        ad?.setTitle("Debug")
        ad2?.setTitle("Debug")

        val menuItems = ArrayList<CharSequence>()
        val menuActions = ArrayList<Runnable?>()

        menuItems.add("デバッグモードの一時解除")
        menuActions.add {
            showDebugModeCancelMenu()
        }

        menuItems.add("端末のアプリ設定を開く")
        menuActions.add {
            mp.startActivity(TPUtil.createApplicationDetailsSettingsOpenIntent(mp))
        }

        menuItems.add(mp.getString(R.string.show_internal_cache))
        menuActions.add { showInternalCacheFiles() }

        menuItems.add(mp.getString(R.string.show_debug_log))
        menuActions.add { showDebugLogs() }

        menuItems.add(mp.getString(R.string.show_debug_notification))
        menuActions.add { doDebugNotification() }

        menuItems.add("性能測定開始(perf_log)")
        menuActions.add { startPerfLog() }

        menuItems.add("Users for complementation")
        menuActions.add { showScreenNameInfo() }

        menuItems.add("リツイート非表示ユーザーID一覧")
        menuActions.add { showNoRetweetsIds() }

        menuItems.add("Show Review Dialog")
        menuActions.add { mp.showReviewDialog() }

        // The same preferences object is passed to the DB summary and to the label-color summary
        // below.
        val pref = TPConfig.getSharedPreferences(mp)

        // The information rows are computed once, when the menu opens, so they are a snapshot and
        // do not refresh while the dialog stays open.
        menuItems.add(gatherDBInfoForDebug(pref))
        menuActions.add(null)

        menuItems.add(gatherRawDataDBInfoForDebug())
        menuActions.add(null)

        menuItems.add(gatherRealmDBInfoForDebug())
        menuActions.add(null)

        // line collects timeline figures only when the current fragment is a TimelineFragment;
        // otherwise an empty row is still added. trimIndent drops the blank first and last lines
        // of each raw string, so each piece becomes, for example, "ListView count: 12\n".
        var line = ""

        val timelineFragment = mp.getCurrentFragmentAs(TimelineFragment::class.java)
        if (timelineFragment != null) {
            line += """
                ListView count: ${timelineFragment.lineCount}

            """.trimIndent()
            line += """
                StatusList count: ${timelineFragment.mStatusList?.size}

            """.trimIndent()
            line += """
                StatusCache count: ${AppBase.sStatusCache.size()}

            """.trimIndent()
        }

        val updateImageCacheLine = {
            val totalKB = ImageCache.getTotalBytes() / 1024
            val limitKB = ImageCache.getLimitBytes() / 1024
            line += """
                ImageCache: ${totalKB}/${limitKB}KB (${totalKB * 100 / limitKB}%)

            """.trimIndent()
            line += "[${ImageCache.getCacheInfo()}]"
        }

        menuItems.add(line)
        menuActions.add(null)

        // メモリ利用状況を調べる
        val runtime = Runtime.getRuntime()
        // Used heap is total minus free, and the rate is measured against max, not total. For
        // example, total 65536KB, free 16384KB and max 262144KB give used 49152KB and rate 18,
        // since 18.75 is truncated. Multiplying by a Double avoids Int overflow before the
        // division.
        val totalKB = (runtime.totalMemory() / 1024).toInt()
        val usedKB = totalKB - (runtime.freeMemory() / 1024).toInt()
        val maxKB = (runtime.maxMemory() / 1024).toInt()
        val rate = (usedKB * 100.toDouble() / maxKB).toInt()
        menuItems.add("Dalvik Heap: used[${usedKB}KB] total[${totalKB}KB] max[${maxKB}KB] ($rate%)")
        menuActions.add(null)

        // ネイティブヒープ
        menuItems.add("Native Heap: alloc[" + (Debug.getNativeHeapAllocatedSize() / 1024).toInt() + "KB] heap[" + (Debug.getNativeHeapSize() / 1024).toInt() + "KB] free[" + (Debug.getNativeHeapFreeSize() / 1024).toInt() + "KB]")
        menuActions.add(null)

        // run only scopes the block; it adds one more info row with a null action.
        run {
            menuItems.add(LabelColor.gatherColorLabelInfoForDebug(mp, pref))
            menuActions.add(null)
        }

        menuItems.add("自動キャッシュ削除")
        // parallelExecute starts the task without waiting for it, so the menu returns at once.
        menuActions.add { AutoCacheDeleteTask(mp).parallelExecute() }

        menuItems.add("Clear Image Cache")
        menuActions.add {
            ImageCache.clear()
        }

        menuItems.add("ダミーデータのロード(dummy.json)")
        menuActions.add {
            val tl = mp.getCurrentFragmentAs(TimelineFragment::class.java)
            tl?.loadDummyJsonData()
        }

        // The listener checks which against menuActions.size, and a null action is skipped through
        // the safe call, so tapping an info row does nothing.
        val items = menuItems.toTypedArray()
        val oc = DialogInterface.OnClickListener { dialog, which ->
            if (which < menuActions.size) {
                val r = menuActions[which]
                r?.run()
            }
        }
        ad?.setItems(items, oc)
        ad2?.setItems(items, oc)

        ad?.setPositiveButton(R.string.common_ok, null)
        ad2?.setPositiveButton(R.string.common_ok, null)

        // The created dialog is wrapped in MyAlertDialog before it is shown. The memory dump below
        // runs right after show() is called and is not tied to the user closing the dialog.
        if (ad != null) {
            MyAlertDialog(ad.create()).show()
        } else if (ad2 != null) {
            MyAlertDialog(ad2.create()).show()
        }

        TPUtil.dumpMemoryUsageLog("DebugInfo")
    }

    /**
     * Each entry of itemTimes gives, in seconds, the duration for the label at the same index in
     * items. Picking index 3 turns off split-time logging and hides debugGraphView, then posts a
     * Runnable on mp.mHandler that restores both after 120 * 1000 = 120000 ms.
     */
    fun showDebugModeCancelMenu() {
        val ad = if (MyAlertDialog.useFrameworkDialog) {
            AlertDialog.Builder(mp)
        } else null

        val ad2 = if (!MyAlertDialog.useFrameworkDialog) {
            androidx.appcompat.app.AlertDialog.Builder(mp)
        } else null

        ad?.setTitle("解除時間")
        ad2?.setTitle("解除時間")

        val itemTimes = intArrayOf(10, 30, 60, 2 * 60, 5 * 60)
        val items = arrayOf("10秒", "30秒", "60秒", "2分", "5分")
        val oc = DialogInterface.OnClickListener { dialog, which ->
            // 一旦ログを封印する
            TkConfig.splitTimeLogEnabled = false

            val v = mp.findViewById<View>(R.id.debugGraphView)
            v.visibility = View.GONE
            // Each pick posts its own delayed Runnable. If the user picks again before an earlier
            // one fires, the earlier one re-enables logging and the graph first.
            mp.mHandler.postDelayed(Runnable {
                // ログ封印を解く
                TkConfig.splitTimeLogEnabled = true

                val v2 = mp.findViewById<View>(R.id.debugGraphView)
                v2.visibility = View.VISIBLE
            }, itemTimes[which] * 1000L)
        }
        ad?.setItems(items, oc)
        ad2?.setItems(items, oc)

        ad?.show()
        ad2?.show()
    }

    /**
     * directoryPath is expected to end with "/", so that removing it from a child's absolute path
     * leaves a bare name. For example, "/d/files/" and "/d/files/cache" give "cache". Callers in
     * this class always pass a trailing slash.
     */
    fun showInternalCacheFile(directoryPath: String) {
        MyLog.logDebug("showInternalCacheFile[$directoryPath]")
        val ii = java.util.ArrayList<IconItem>()

        // ファイル一覧を表示する
        val f = File(directoryPath)

        // listFiles returns null when the path is not a readable directory; in that case only a
        // "no files" toast is shown. An empty array still opens the dialog, with no header and no
        // rows.
        val fileList = f.listFiles()
        if (fileList == null) {
            Toast.makeText(mp, "no files", Toast.LENGTH_SHORT).show()
            return
        } else {
            // The sort by absolute path fixes the order of fileList, and the click handler below
            // looks entries up by that same order.
            Arrays.sort(fileList) { lhs, rhs -> lhs.absolutePath.compareTo(rhs.absolutePath) }

            MyLog.logInfo("internal files: " + fileList.size)
            if (fileList.size > 0) {
                // The header row sits at position 0 and is added only when there is at least one
                // file, which is why the click handler subtracts 1 from the position.
                ii.add(IconItem("---- " + fileList.size + "files", 0))
                for (file in fileList) {
                    // If building one row throws, the exception is logged, that row is left out,
                    // and the loop goes on.
                    try {
                        val fullFilePath = file.absolutePath
                        val filePath = fullFilePath.replace(directoryPath, "")
                        val item: IconItem
                        if (file.isDirectory) {
                            item = IconUtil.createIconItem(mp, filePath, EntypoIcon.FOLDER, 0xFF009944.toInt())
                        } else {
                            var icon: EntypoIcon = EntypoIcon.INFO
                            if (filePath.endsWith(".png") || filePath.endsWith(".jpg")) {
                                icon = EntypoIcon.PICTURE
                            } else if (filePath.endsWith(".html")) {
                                icon = EntypoIcon.DOC
                            }
                            // Sizes of 1024 bytes or more are shown in whole KB, using integer
                            // division: 1536 bytes shows as "1KB", while 900 bytes shows as
                            // "900B".
                            val label = filePath + (if (file.length() >= 1024) " : " + file.length() / 1024 + "KB" else " : " + file.length() + "B")
                            item = IconUtil.createIconItem(mp, label, icon, 0xFFA0A0A0.toInt())
                        }
                        ii.add(item)
                    } catch (e: Exception) {
                        MyLog.i(e)
                    }

                }
            }

            val ad = if (MyAlertDialog.useFrameworkDialog) {
                AlertDialog.Builder(mp)
            } else null

            val ad2 = if (!MyAlertDialog.useFrameworkDialog) {
                androidx.appcompat.app.AlertDialog.Builder(mp)
            } else null

            ad?.setTitle(directoryPath)
            ad2?.setTitle(directoryPath)

            val adp = DeviceProperties.createAdapter(mp, ii)
            ad?.setAdapter(adp, null)
            ad2?.setAdapter(adp, null)

            ad?.setPositiveButton(R.string.common_ok, null)
            ad2?.setPositiveButton(R.string.common_ok, null)

            var dialog: MyAlertDialog? = null

            if (ad != null) {
                dialog = MyAlertDialog(ad.create())
            } else if (ad2 != null) {
                dialog = MyAlertDialog(ad2.create())
            }

            // The item listener is attached to the wrapped dialog's ListView before show().
            val lv = dialog?.listView
            lv?.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                MyLog.logDebug("[$position]")
                // 先頭はヘッダ行なので1の分をマイナスする
                val relativePosition = position - 1
                // The bounds check ignores taps on the header, where position 0 gives -1.
                if (relativePosition >= 0 && relativePosition < fileList.size) {

                    // フルパスを取得する
                    val fullFilePath = fileList[relativePosition].absolutePath

                    if (fileList[relativePosition].isDirectory) {
                        // Directories reopen this same browser one level deeper, again with a
                        // trailing "/" so that names inside are stripped correctly.
                        showInternalCacheFile(fullFilePath + "/")
                    } else {
                        showCopyConfirmDialog(fullFilePath)
                    }
                }
            }

            dialog?.show()
        }
    }

    /**
     * The title pairs the number of loaded entries with the total row count of user_info; that
     * count falls back to 0 through getIntVal's default argument. An entry whose lastMentionedAt
     * is non-zero gets the REPLY icon, and any other entry gets the USER icon.
     */
    fun showScreenNameInfo() {
        // DBからユーザデータ一覧を取得する
        val db = MyDatabaseUtil.getReadableDatabase(mp)
        val sql = "SELECT count(user_id) FROM user_info"
        val count = MyDatabaseUtil.getIntVal(db, sql, null, 0)

        val userInfoList = MyDatabaseUtil.getUserInfoList(mp, null, 50)
        MyLog.logDebug("showScreenNameInfo: " + userInfoList.size)

        val ad = if (MyAlertDialog.useFrameworkDialog) {
            AlertDialog.Builder(mp)
        } else null

        val ad2 = if (!MyAlertDialog.useFrameworkDialog) {
            androidx.appcompat.app.AlertDialog.Builder(mp)
        } else null

        val title = "complement info [${userInfoList.size}/${count}]"
        ad?.setTitle(title)
        ad2?.setTitle(title)

        val ii = java.util.ArrayList<IconItem>()
        for (ui in userInfoList) {
            val item: IconItem
            if (ui.lastMentionedAt != 0L) {
                item = IconUtil.createIconItem(mp, ui.screenName, EntypoIcon.REPLY, 0xFF1478FF.toInt())
            } else {
                item = IconUtil.createIconItem(mp, ui.screenName, EntypoIcon.USER, 0xFF009944.toInt())
            }
            ii.add(item)
        }
        val adp = DeviceProperties.createAdapter(mp, ii)
        ad?.setAdapter(adp, null)
        ad2?.setAdapter(adp, null)

        ad?.setPositiveButton(R.string.common_ok, null)
        ad2?.setPositiveButton(R.string.common_ok, null)

        var dialog: MyAlertDialog? = null

        if (ad != null) {
            dialog = MyAlertDialog(ad.create())
        } else if (ad2 != null) {
            dialog = MyAlertDialog(ad2.create())
        }

        val lv = dialog?.listView
        // This list has no header row, so position indexes userInfoList directly, and a tap toasts
        // that entry's name.
        lv?.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val ui = userInfoList[position]
            Toast.makeText(mp, ui.name, Toast.LENGTH_SHORT).show()
        }

        dialog?.show()
    }

    /**
     * !! requires mp.mSectionsPagerAdapter and mp.mViewPager to be non-null here, or a
     * NullPointerException is thrown. The rest of the method acts only when the current page is a
     * TimelineFragment whose first list item is a StatusListData; it shows a toast and starts a
     * background task that sleeps for one second.
     */
    private fun doDebugNotification() {
        val fragment = mp.mSectionsPagerAdapter!!.getFragment(mp.mViewPager!!.currentItem)

        if (fragment is TimelineFragment) {
            if ((fragment.mStatusList?.size ?: 0) > 0) {
                val data = fragment.mStatusList?.get(0)
                if (data is StatusListData) {

                    Toast.makeText(mp, "1秒後に通知します", Toast.LENGTH_SHORT).show()

                    object : MyAsyncTask<Void, Void, Void>() {


                        override fun onPostExecute(aVoid: Void?) {
                            super.onPostExecute(aVoid)
                        }

                        override fun doInBackground(vararg params: Void?): Void? {
                            SystemClock.sleep(1000)
                            return null
                        }
                    }.parallelExecute()
                }
            }
        }
    }

    /**
     * Builds a multi-line summary: the size of tabtweets.db in KB, or "not found", followed by row
     * counts for account_tab_info and tab_record. The increment of Stats.sDBAccessingCount at the
     * start is paired with Stats.incClosedDBAccessCount at the end, so the two bracket the
     * database access.
     */
    private fun gatherDBInfoForDebug(pref: SharedPreferences): String {
        var line = ""

        // DB
        run {
            val path = mp.applicationInfo.dataDir + "/databases/" + "tabtweets.db"
            val f = File(path)
            if (f.exists()) {
                line += "DB: " + f.length() / 1024 + "KB"
            } else {
                line += "DB: not found"
            }

            // account_tab_info
            Stats.sDBAccessingCount++
            val db = MyDatabaseUtil.getReadableDatabase(mp)

            val sql = "SELECT count(tabid) FROM account_tab_info"
            val count = MyDatabaseUtil.getIntVal(db, sql, null, 0)
            line += "\n" + "  account_tab_info: " + count

            val sql2 = "SELECT count(rid) FROM tab_record"
            val count2 = MyDatabaseUtil.getIntVal(db, sql2, null, 0)
            line += "\n" + "  tab_record: " + count2

            // 現在表示中のタブについて
            val pi = mp.currentPaneInfo
            if (pi != null) {
                val tabKey = pi.tabKey
                if (tabKey != null) {
                    // The login user id is read from the "MastodonUserId" preference, with 0 as
                    // the default. The count query uses the id returned by getTabIdOrCreate, while
                    // the "tabid(current)" line shows the value from getTabId.
                    val loginUserId = pref.getLong("MastodonUserId", 0)
                    val tabId = MyDatabaseUtil.getTabIdOrCreate(db, loginUserId, tabKey)
                    line += "\n" + "  tabid(current): " + MyDatabaseUtil.getTabId(db, loginUserId, tabKey)
                    val count3 = MyDatabaseUtil.getIntVal(db, "SELECT count(rid) FROM tab_record WHERE tabid=?", arrayOf("" + tabId), 0)
                    line += "\n" + "  tab_record(current): " + count3
                }
            }

            Stats.incClosedDBAccessCount()
        }
        return line
    }

    /**
     * Follows the same pattern for raw_data.db: the file size, then the count of raw_data rows
     * read through MyRawDataSQLite, between the same pair of Stats counters.
     */
    private fun gatherRawDataDBInfoForDebug(): String {
        var line = ""

        // DB
        run {
            val path = mp.applicationInfo.dataDir + "/databases/" + "raw_data.db"
            val f = File(path)
            if (f.exists()) {
                line += "DB(raw): " + f.length() / 1024 + "KB"
            } else {
                line += "DB(raw): not found"
            }

            // raw_data
            Stats.sDBAccessingCount++
            val db = MyRawDataSQLite.getReadableDatabase(mp)

            val sql = "SELECT count(*) FROM raw_data"
            val count = MyDatabaseUtil.getIntVal(db, sql, null, 0)
            line += "\n" + "  raw_data: " + count

            Stats.incClosedDBAccessCount()
        }
        return line
    }


    /**
     * Reports only the size of the Realm file; no database is opened, so no access counters
     * change.
     */
    private fun gatherRealmDBInfoForDebug(): String {
        var line = ""

        // DB
        run {
            val path = mp.applicationInfo.dataDir + "/files/" + "db.realm"
            val f = File(path)
            if (f.exists()) {
                line += "DB(Realm): " + f.length() / 1024 + "KB"
            } else {
                line += "DB(Realm): not found"
            }
        }
        return line
    }

    /**
     * Opens log.txt from the app files directory with an ACTION_VIEW intent of type text/plain.
     * FLAG_GRANT_READ_URI_PERMISSION lets the viewing app read the FileProvider uri. If the
     * directory is null the method returns silently. When no viewer exists, the exception message
     * is toasted; any other exception is only logged.
     */
    private fun showDebugLogs() {
        try {
            val dir = StorageUtil.getInternalStorageAppFilesDirectoryAsFile(mp) ?: return

            val url = dir.absolutePath + "/" + "log.txt"

            val iv = Intent()
            iv.action = Intent.ACTION_VIEW
            val uri = TPUtil.getUriForFileProvider(mp, url)
            MyLog.d("url[$uri]")
            iv.setDataAndType(uri, "text/plain")
            iv.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            mp.startActivity(iv)
        } catch (e: android.content.ActivityNotFoundException) {
            MyLog.i(e)
            Toast.makeText(mp, e.message, Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            MyLog.i(e)
        }

    }

    /**
     * The same 10000 ms value sets up the perf log manager and delays its end on mp.mHandler. At
     * that point the data is dumped first and the manager shut down after, so the dump runs while
     * the manager is still set up.
     */
    private fun startPerfLog() {
        val durationMs = 10 * 1000
        Toast.makeText(mp, "perf log start[" + durationMs / 1000 + "sec]", Toast.LENGTH_SHORT).show()
        AppBase.sPerfLogManager.setup(durationMs)
        mp.mHandler.postDelayed({
            AppBase.sPerfLogManager.dump(mp)
            AppBase.sPerfLogManager.shutdown()
            Toast.makeText(mp, "dump done", Toast.LENGTH_SHORT).show()
        }, durationMs.toLong())
    }

    /**
     * The browser starts at the app's files directory, passed with the trailing slash that
     * showInternalCacheFile needs to strip the prefix from child paths.
     */
    fun showInternalCacheFiles() {
        showInternalCacheFile(mp.applicationInfo.dataDir + "/files/")
    }
}
