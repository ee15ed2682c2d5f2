/*
 * Loads an account's icon as a Drawable on a background thread through a MastodonClient and passes
 * it to a callback when the task finishes. If the icon load returns null, an Entypo user glyph is
 * built instead. The callback is held weakly and is only invoked if it still exists.
 */
package com.zenratia.ui.fragments

import android.content.Context
import android.graphics.drawable.Drawable

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.zenratia.AccountLoadTaskUtil
import com.zenratia.TPConfig
import com.zenratia.util.MyMastodonAsyncTaskWithInstance
import com.miderix.mastodon4j.MastodonClient

import java.lang.ref.WeakReference

import jp.quasatro.util.IconUtil
import jp.quasatro.util.MyLog

class LoadTwitterAccountIconForAlertDialogTask(
    context: Context,
    accountId: Long,
    callback: LoadTwitterAccountIconForAlertDialogTask.Callback
) : MyMastodonAsyncTaskWithInstance<String, Void, Drawable>(context, accountId) {
    interface Callback {
        fun onIconLoaded(icon: Drawable)
    }

    /**
     * Held weakly so a pending task does not keep the callback alive; if it has been collected by
     * completion, the icon is dropped and only a log line is written.
     */
    @JvmField
    val mCallbackRef: WeakReference<LoadTwitterAccountIconForAlertDialogTask.Callback>

    init {
        this.mCallbackRef = WeakReference<LoadTwitterAccountIconForAlertDialogTask.Callback>(callback)
    }

    override fun doInBackgroundWithInstance(instance: MastodonClient, vararg params: String): Drawable? {
        val context = this.mContextRef.get()

        // The configured user id for mAccountId is passed to the icon loader and shown in the
        // debug log.
        val accessInfo = TPConfig.getMyUserId(context, this.mAccountId)
        MyLog.d("アイコンロード[$accessInfo]")

        var bitmap = AccountLoadTaskUtil.loadMastodonAccountIconDrawable(
            context, instance, accessInfo, 36, null
        )

        if (bitmap == null) {
            // アイコンの読み込みに失敗した場合はデフォルトアイコンを使う
            MyLog.w("fallback")
            bitmap = IconUtil.createIconicFontDrawable(context, EntypoIcon.USER, 0, 0, 12)
        }

        return bitmap
    }

    override fun onPostExecuteWithContext(result: Drawable?, context: Context) {
        if (result != null) {
            if (this.mCallbackRef.get() != null) {
                MyLog.d("アイコンロード完了")
                mCallbackRef.get()!!.onIconLoaded(result)
            } else {
                MyLog.j("callback is null")
            }
        } else {
            MyLog.j("icon is null")
        }

        // The superclass receives the same result after the callback has run.
        super.onPostExecute(result)
    }
}
