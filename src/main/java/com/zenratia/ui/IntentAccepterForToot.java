/*
 * Opens a link to a user page or a single status inside the app. The number of path segments in
 * the intent data picks the case: one starts MastodonUserSearchTask, two start
 * MastodonTootSearchTask, and anything else goes to showError. Both searches send the whole URL.
 * On a match they start the timeline or status screen through ZenraTiaBase.createIntent with a
 * TARGET_DATA extra, then finish this activity. On no match the activity stays open behind an
 * error dialog until OK is tapped.
 */
package com.zenratia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zenratia.ZenraTiaBase;
import com.zenratia.R;
import com.zenratia.ui.fragments.task.MastodonTootSearchTask;
import com.zenratia.util.MyMastodonAsyncTaskWithInstance;
import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.api.entity.Account;
import com.miderix.mastodon4j.api.entity.Results;
import com.miderix.mastodon4j.api.entity.Status;
import com.miderix.mastodon4j.api.method.Public;

import java.util.List;

import jp.quasatro.util.MyLog;

public class IntentAccepterForToot extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setup() returns true only when this activity can finish right away. On false it stays
        // open for the error dialog or the pending user or status search, and each of those
        // finishes it later.
        if (setup()) {
            finish();
        }
    }

    private boolean setup() {
        // インテント処理

        final Intent intent = getIntent();

        if (intent == null) {
            return showError("intent is null");
        }

        return setup(intent.getData());
    }

    private boolean setup(Uri data) {
        if (data == null) {
            return showError("data is null");
        }

        if (data.getPath() == null) {
            return showError("path is null");
        }

        MyLog.d("[" + data.toString() + "]");

        final List<String> pathSegments = data.getPathSegments();
        if (pathSegments.size() == 1) {
            // ユーザーWeb画面
            //   ユーザーIDからユーザー情報を取得（=account情報から account_id を取得）
            //   取得したほにゃららと共にユーザータイムライン画面を開く
            findMastodonUser(data);
            return false;
        } else if (pathSegments.size() == 2) {
            // ツイートWeb画面
            findMastodonToot(data);
            return false;
        } else {
            return showError("not supported yet...\n[" + data.toString() + "]");
        }
    }

    /**
     * Logs the message and shows it in a dialog that back cannot dismiss, so OK, which finishes
     * the activity, is the only way out. Returns false so that setup can return its result
     * directly.
     */
    private boolean showError(String errorMsg) {
        final AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(R.string.app_name);
        dlg.setIcon(R.drawable.ic_launcher);
        dlg.setMessage(errorMsg);
        MyLog.logError(errorMsg);

        dlg.setCancelable(false);
        dlg.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        // Skipping the dialog on a finishing activity avoids adding a window to one that is
        // already going away.
        if (!isFinishing()) {
            // activity が生きているときのみダイアログを表示する
            dlg.show();
        }

        return false;
    }

    /**
     * Looks up the full URL with account id -1, the same id the user search uses. A null status
     * shows the error dialog; otherwise the status screen opens and this activity finishes.
     */
    private void findMastodonToot(final Uri data) {
        // トゥート検索（asyncに実行）
        new MastodonTootSearchTask(this, -1, data.toString(), false, new MastodonTootSearchTask.OnLoadedLogicListener() {
            @Override
            public void onLoaded(Status status) {
                if (status == null) {
                    showError("cannot find user");
                } else {
                    // トゥートを開く
                    showMastodonToot(status);

                    finish();
                }
            }
        }).execute();
    }

    /**
     * Uses screen code 2 with the status id in TARGET_DATA, where "" + id turns the long id into a
     * string. An exception from building or starting the intent is only logged, so the caller
     * still finishes.
     */
    private void showMastodonToot(Status status) {
        try {
            Intent intent = ZenraTiaBase.createIntent(this, 2, -1);
            intent.putExtra("TARGET_DATA", "" + status.getId());
            startActivity(intent);
        } catch (Exception e) {
            MyLog.i(e);
        }
    }

    private void findMastodonUser(final Uri data) {
        // ユーザー検索（asyncに実行）
        new MastodonUserSearchTask(this, -1, data.toString()).execute();

    }

    public class MastodonUserSearchTask extends MyMastodonAsyncTaskWithInstance<Void, Void, Results> {

        public final String mUserUrl;

        public MastodonUserSearchTask(Context context, long accountId, String userUrl) {
            super(context, accountId);
            mUserUrl = userUrl;
        }

        @Override
        public Results doInBackgroundWithInstance(MastodonClient instance, Void... params) {
            return new Public(instance).getSearch(mUserUrl, true).execute();
        }

        @Override
        public void onPostExecuteWithContext(Results results, Context context) {
            // Null results or an empty account list show the error; when there are several
            // matches, only the first account is used.
            if (results == null || results.getAccounts().size() == 0) {
                showError("cannot find user");
            } else {
                // ユーザータイムラインを開く
                final Account account = results.getAccounts().get(0);
                MyLog.d("results: acct[" + account.getAcct() + "], id[" + account.getId() + "]");
                showMastodonUserTimeline(account.getAcct(), account.getId());

                finish();
            }
        }
    }

    /**
     * Uses screen code 1 and passes both the acct text and the numeric account id; exceptions are
     * logged and swallowed, as in showMastodonToot.
     */
    public void showMastodonUserTimeline(String acct, long accountId) {
        try {
            Intent intent = ZenraTiaBase.createIntent(this, 1, -1);
            intent.putExtra("TARGET_DATA", acct);
            intent.putExtra("TARGET_ACCOUNT_ID", accountId);
            startActivity(intent);
        } catch (Exception e) {
            MyLog.i(e);
        }
    }

}
