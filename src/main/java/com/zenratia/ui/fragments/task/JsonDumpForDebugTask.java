/*
 * Fetches the raw JSON of one status for debugging and either mails it or opens it in a viewer.
 * The background step prefers locally stored raw JSON and falls back to a status request through
 * the Mastodon client, capturing the response body as it arrives. The post-execute step
 * pretty-prints the JSON and saves it as output.json. It then sends a debug mail with mMailMessage
 * when mSendDebugMail is set, or otherwise starts a text/plain view intent on a content URI for
 * the saved file.
 */
package com.zenratia.ui.fragments.task;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.gms.common.util.DeviceProperties;
import com.zenratia.realm.RawDataUtil;
import com.zenratia.ui.fragments.TimelineFragment;
import com.zenratia.util.DebugUtil;
import com.zenratia.util.MyMastodonAsyncTaskWithInstanceFragment;
import com.zenratia.util.TPUtil;
import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.MastodonRequest;
import com.miderix.mastodon4j.api.method.Statuses;

import java.util.ArrayList;

import jp.quasatro.util.MyLog;

import org.json.JSONObject;

public class JsonDumpForDebugTask extends MyMastodonAsyncTaskWithInstanceFragment<String, Void, String, TimelineFragment> {

    public final long mTargetId;
    public final boolean mSendDebugMail;
    public final String mMailMessage;

    public JsonDumpForDebugTask(TimelineFragment fragment, long targetId, boolean sendDebugMail, String mailMessage) {
        super(fragment);
        mTargetId = targetId;
        mSendDebugMail = sendDebugMail;
        mMailMessage = mailMessage;
    }

    @Override
    public String doInBackgroundWithInstanceFragment(MastodonClient client, TimelineFragment fragment, String... params) {

        MyLog.n("json data not found[" + mTargetId + "], try to reload...");

        // DBから取得を試みる
        String json = RawDataUtil.loadRawJson(fragment.getActivity(), 0, mTargetId);
        // A non-null result from the database is returned as is, and no network request is made.
        if (json != null) {
            MyLog.q("load from DB[" + mTargetId + "]");
            return json;
        }

        MyLog.q("load via API[" + mTargetId + "]");

        // The list collects the body from inside the anonymous callback, which cannot assign to a
        // local variable; only its first entry is returned, and an empty list yields null.
        final ArrayList<String> targetJsonList = new ArrayList<>();

        Statuses api = new Statuses(client);
        api.getStatus(mTargetId)
                .doOnJson(new MastodonRequest.Action1<String>() {
                    @Override
                    public void invoke(String json) {
                        targetJsonList.add(json);
                    }
                })
                .execute();

        if (targetJsonList.size() >= 1) {
            return targetJsonList.get(0);
        }
        return null;
    }

    @Override
    public void onPostExecuteWithContextFragment(String json, Context context, TimelineFragment fragment) {

        // Reached when neither the database nor the API produced JSON; the id is logged and shown
        // in a long toast.
        if (json == null) {
            String message = "json data not found[" + mTargetId + "]";
            MyLog.t(message);
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // JSONをファイルに出力
            // ※ 人向けに改行を入れる
            String jsonStr = new JSONObject(json).toString(2);

            String output = "output.json";
            String outputPath = DeviceProperties.saveTextFile(output, jsonStr, context);

            // 出力したファイルを出力
            if (mSendDebugMail) {
                // デバッグメールを送信する
                DebugUtil.sendDebugLog(context, "json dump", mMailMessage);
            } else {
                // ファイルを表示する

                // メインスレッドでインテントを投げる
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);

                //
                // file スキームではなく content スキームの URI を渡す
                //
                Uri url = TPUtil.getUriForFileProvider(context, outputPath);
                MyLog.d("url[" + url + "]");
                intent.setDataAndType(url, "text/plain");
                // The grant lets the receiving app read the file through the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                fragment.startActivity(intent);
            }

        } catch (ActivityNotFoundException e) {
            // Thrown when no installed app can handle the view intent; its message is shown to the
            // user in a long toast.
            MyLog.i(e);
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            MyLog.i(e);
        }
    }
}
