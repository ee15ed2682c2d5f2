/*
 * Runs a cross-instance status search in the background and delivers the results to a
 * SearchTimelineFragment. doInBackground first needs a user token: it reads one cached in the
 * default shared preferences under "MspUserToken", or fetches one with getUserToken and caches it,
 * and only then calls doSearch. doSearch posts the query, token and optional max id, and turns
 * each element of the returned array into an MspStatus. Every failure records mMastodonException
 * and returns null, and a 401 also clears the cached token so the next run fetches a fresh one.
 * onPostExecuteWithContext drops the result unless the fragment, the task and the activity are all
 * still current, then stops the refresh spinner and shows either an error toast or the new
 * statuses.
 */
package com.zenratia.ui.fragments.task

import android.app.Activity
import android.content.Context

import androidx.preference.PreferenceManager

import com.zenratia.AppBase
import com.zenratia.TPConfig
import com.zenratia.ui.fragments.NewDataReflector
import com.zenratia.ui.fragments.SearchTimelineFragment
import com.zenratia.ui.fragments.data.MspStatus
import com.zenratia.util.MspUtil
import com.zenratia.util.MyMastodonAsyncTask
import com.miderix.mastodon4j.api.exception.Mastodon4jRequestException

import java.io.IOException
import java.util.ArrayList

import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SearchTask(
    val mFragment: SearchTimelineFragment,
    val mQuery: Query
) : MyMastodonAsyncTask<String, Void, ArrayList<MspStatus>>(mFragment.activity) {

    /**
     * Holds the search text and a paging cursor; the default -1 means no upper bound.
     */
    class Query(val text: String) {
        var maxMspId = -1L
    }

    /**
     * The vararg params are not read; the query comes from mQuery. Returns null when the fragment
     * has no activity, no token can be obtained, or the search fails.
     */
    override fun doInBackground(vararg params: String): java.util.ArrayList<MspStatus>? {

        MyLog.d("query[" + mQuery.text + "]")

        val builderBase = AppBase.sOkHttpClientBuilder ?: throw NullPointerException()
        val client = builderBase.build()

        val activity = mFragment.activity ?: return null

        // ユーザトークンの読み込み
        var userToken: String? = loadUserTokenFromPreference(activity)

        // The network is used only when nothing is cached. If the fetch also fails, saving null
        // removes the key, so nothing is stored.
        if (userToken == null) {
            userToken = getUserToken(client)
            saveUserTokenToPreference(userToken, activity)
        }

        // Only logs whether a token exists, never its value.
        MyLog.d("userToken[" + (if (userToken == null) "null" else "****") + "]")

        if (userToken == null) {
            MyLog.warn("user token is null")
            return null
        }

        // 検索
        return doSearch(client, userToken)
    }

    private fun doSearch(
        client: OkHttpClient,
        userToken: String
    ): ArrayList<MspStatus>? {
        val formBody = FormBody.Builder()
            .add("q", mQuery.text)
            .add("apikey", "YOUR_MSP_API_KEY")
            .add("utoken", userToken)
            .apply {
                // Only positive ids are sent, e.g. -1 or 0 omit "max", while 12345 adds max=12345.
                if (mQuery.maxMspId >= 1L) {
                    add("max", mQuery.maxMspId.toString())
                }
            }
            .build()

        val request = Request.Builder()
            .url(TPConfig.mastodonSearchBaseUrl + "/api/v1.0.1/cross")
            .method("POST", formBody)
            .build()

        try {
            val response = client.newCall(request).execute()
            val body = response.body()!!.string()

            MyLog.d("code[" + response.code() + "], message[" + response.message() + "], body[" + body.length + "]")
            // A 200 with an empty body counts as a failure, the same as any other status code.
            if (response.code() == 200 && body.isNotEmpty()) {
                val jsonArray = JSONArray(body)

                val list = ArrayList<MspStatus>()
                // getString gives each element's text form, which Gson then maps onto MspStatus.
                // Each status goes through fixMspStatus before it is added, so the list keeps the
                // server's order.
                for (i in 0 until jsonArray.length()) {
                    val text = jsonArray.getString(i)
                    val status = AppBase.sGson.fromJson(text, MspStatus::class.java)
                    MspUtil.fixMspStatus(status)
                    list.add(status)
                }

                return list

            } else {
                MyLog.warn("invalid code or result[" + response.code() + "]")
                mMastodonException = Mastodon4jRequestException(response)

                // A 401 means the cached token was rejected; removing it makes the next
                // doInBackground call getUserToken again.
                if (response.code() == 401) {
                    // http401 : 認証エラーの場合は保存済みトークンを削除する
                    val activity = mFragment.activity ?: return null
                    saveUserTokenToPreference(null, activity)
                }
                return null
            }
        } catch (e: IOException) {
            MyLog.error(e)
            mMastodonException = Mastodon4jRequestException(e)
            return null
        } catch (e: JSONException) {
            MyLog.error(e)
            mMastodonException = Mastodon4jRequestException(e)
            return null
        }

    }

    /**
     * Reads the token from result.token in the JSON reply. Returns null on a non-200 code, an
     * empty body, an IO error or a missing field, and records mMastodonException in each case.
     */
    private fun getUserToken(client: OkHttpClient): String? {

        // ユーザトークン取得URLの作成
        val request = Request.Builder()
            .url(TPConfig.mastodonSearchBaseUrl + "/api/v1.0.1/utoken?apikey=" + StringUtil.urlEncode("YOUR_MSP_API_KEY"))
            .method("GET", null)
            .build()

        try {
            val response = client.newCall(request).execute()
            val body = response.body()!!.string()
            MyLog.d("code[" + response.code() + "], message[" + response.message() + "], body[" + body.length + "]")

            if (response.code() == 200 && body.isNotEmpty()) {
                // ok
                val jsonObject = JSONObject(body)

                // getJSONObject and getString throw JSONException when the field is absent; the
                // catch below turns that into a null result.
                val resultObject = jsonObject.getJSONObject("result")
                return resultObject.getString("token")

            } else {
                MyLog.warn("invalid code or result[" + response.code() + "]")
                mMastodonException = Mastodon4jRequestException(response)
                return null
            }
        } catch (e: IOException) {
            MyLog.error(e)
            mMastodonException = Mastodon4jRequestException(e)
            return null
        } catch (e: JSONException) {
            MyLog.error(e)
            mMastodonException = Mastodon4jRequestException(e)
            return null
        }

    }

    private fun loadUserTokenFromPreference(activity: Activity): String? {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        return preferences.getString("MspUserToken", null)
    }

    /**
     * Passing null removes the key instead of storing an empty value, and apply() writes
     * asynchronously.
     */
    private fun saveUserTokenToPreference(userToken: String?, activity: Activity) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        val e = preferences.edit()
        if (userToken == null) {
            e.remove("MspUserToken")
        } else {
            e.putString("MspUserToken", userToken)
        }
        e.apply()
    }

    override fun onPostExecuteWithContext(result: java.util.ArrayList<MspStatus>?, context: Context) {

        // 不要になっていたら何もしない
        val fragment = mFragment
        // Stale results are discarded before any UI work, so a task that finishes after its
        // fragment is gone touches nothing.
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return
        }

        // タスクを完了状態に
        if (!fragment.unsetCurrentTask(this)) {
            return
        }

        val activity = fragment.zenraTiaActivity
        if (activity == null || !activity.mIsForeground) {
            // バックグランド時は何もしない
            MyLog.info("\u30d0\u30c3\u30af\u30b0\u30e9\u30a6\u30f3\u30c9\u306a\u306e\u3067\u7d42\u4e86\u3059\u308b")
            return
        }

        // SwipeRefreshLayoutのロード中解除
        fragment.setSwipeRefreshLayoutRefreshing(false)

        // Null stands for every failure path in doInBackground and doSearch.
        if (result == null) {
            // エラー時は警告Toast
            showCommonMastodonErrorMessageToast(true)

        } else {
            val reflector = NewDataReflector(fragment)
            reflector.reflectNewDataToList(result, null, mQuery)
        }

        // Reached after both success and error, but only while the activity is in the foreground.
        activity.onZenraTiaPageLoaded()
    }
}
