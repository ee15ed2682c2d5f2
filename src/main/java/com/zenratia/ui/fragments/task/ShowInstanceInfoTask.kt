/*
 * Fetches the public instance information for the given account's server in the background and
 * shows it in a dialog with a single OK button. The base class supplies the MastodonClient to
 * doInBackgroundWithInstance, and the returned Instance is passed to onPostExecuteWithContext.
 */
package com.zenratia.ui.fragments.task

import android.app.AlertDialog
import android.content.Context

import com.zenratia.R
import com.zenratia.util.MyMastodonAsyncTaskWithInstance
import com.miderix.mastodon4j.MastodonClient
import com.miderix.mastodon4j.api.entity.Instance
import com.miderix.mastodon4j.api.method.Public

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog

class ShowInstanceInfoTask(
    context: Context,
    twitterUserId: Long
) : MyMastodonAsyncTaskWithInstance<Void, Void, Instance>(context, twitterUserId) {

    override fun doInBackgroundWithInstance(client: MastodonClient, vararg voids: Void?): Instance? {
        // execute() runs the request synchronously, which is acceptable because this runs off the
        // UI thread.
        return Public(client).getInstance()
            .execute()
    }

    override fun onPostExecuteWithContext(instance: Instance, context: Context) {

        MyLog.d(instance.toString())

        // Builds text laid out as "title", "v" plus version, a "----" divider, the description,
        // then "uri:" plus uri, one per line.
        val message = instance.title +
                "\nv" + instance.version +
                "\n----\n" + instance.description +
                "\nuri:" + instance.uri +
                "\n"

        // 設定に応じてフレームワーク版かAppCompat版のダイアログを使う
        if (MyAlertDialog.useFrameworkDialog) {
            AlertDialog.Builder(context)
                .run {
                    setMessage(message)
                    setPositiveButton(R.string.common_ok, null)

                    show()
                }
        } else {
            androidx.appcompat.app.AlertDialog.Builder(context)
                .run {
                    setMessage(message)
                    setPositiveButton(R.string.common_ok, null)

                    // The framework builder's show() creates and shows the dialog in one call;
                    // here create() and show() are called separately to get the same result.
                    create().show()
                }
        }
    }
}
