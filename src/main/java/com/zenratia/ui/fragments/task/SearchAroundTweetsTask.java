/*
 * Checks whether a target status is already stored in the tab that holds a given user's own posts,
 * with a cancelable progress dialog shown meanwhile. The background step queries only the local
 * database and records the outcome in mFound. Back on the UI thread the result is used only if the
 * fragment is alive, this task is still its current task, and the activity is in the foreground. A
 * found status runs mAfterLogic; otherwise a not-found dialog is built from the screen name and
 * the mPageCounts total. Cancelling the progress dialog cancels the task and detaches it from the
 * fragment.
 */
package com.zenratia.ui.fragments.task;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.widget.Toast;

import com.zenratia.ZenraTiaBase;
import com.zenratia.PaneInfo;
import com.zenratia.R;
import com.zenratia.Stats;
import com.zenratia.db.MyDatabaseUtil;
import com.zenratia.ui.fragments.TimelineFragment;
import com.zenratia.util.MyMastodonAsyncTaskWithInstanceFragment;
import com.miderix.mastodon4j.MastodonClient;
import com.miderix.mastodon4j.api.entity.Status;

import java.text.DateFormat;
import java.util.Date;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkConfig;

public class SearchAroundTweetsTask extends MyMastodonAsyncTaskWithInstanceFragment<String, Integer, Boolean, TimelineFragment> {

    public final long mUserId;
    public final String mScreenName;

    /**
     * Matched against the did column of tab_record.
     */
    public final long mSearchTargetStatusId;

    /**
     * Shown in the not-found dialog only when split-time logging is on.
     */
    public final Date mSearchTargetStatusCreatedAt;

    public final Runnable mAfterLogic;

    /**
     * Set by doSearchFromDB and read after completion to choose between mAfterLogic and the
     * not-found dialog.
     */
    public boolean mFound = false;

    public com.miderix.mastodon4j.api.entity.Status mLastStatus;

    // 前後検索に用いるツイート取得数（合計300件）
    public final int[] mPageCounts = new int[] {20, 50, 100, 130};

    public SearchAroundTweetsTask(
            TimelineFragment fragment,
            long twitterUserId, String screenName, long statusId, Date statusCreatedAt,
            Runnable afterLogic) {
        super(fragment);

        mUserId = twitterUserId;
        mScreenName = screenName;
        mSearchTargetStatusId = statusId;

        mSearchTargetStatusCreatedAt = statusCreatedAt;

        mAfterLogic = afterLogic;
    }

    /**
     * Counts tab_record rows whose tabid and did match; any count above zero means found. For
     * example, a status linked once gives a count of 1 and returns true. The tab is created if
     * missing, and the counter is raised inside the try so that the finally always closes it.
     */
    private boolean doSearchFromDB(final Context context, final TimelineFragment fragment, final String tabKey) {

        final long logStart = System.currentTimeMillis();

        try {
            Stats.sDBAccessingCount++;

            final SQLiteDatabase db = MyDatabaseUtil.getReadableDatabase(context);

            // タブID取得
            final long tabid = MyDatabaseUtil.getTabIdOrCreate(context, fragment.mTabAccountId, tabKey);

            final String sql = "SELECT count(rid)"
                    + " FROM tab_record"
                    + " WHERE tabid=? AND did == ?";

            final String[] binds = new String[] {
                    String.valueOf(tabid), String.valueOf(mSearchTargetStatusId)
            };

            final int countInTexts = MyDatabaseUtil.getIntVal(db, sql, binds, 0);

            mFound = countInTexts > 0;

            MyLog.e("DB検索結果: [" + mFound + "], [" + tabKey + "]"
                    + " elapsed[{elapsed}ms]",
                    logStart);

        } finally {
            Stats.incClosedDBAccessCount();
        }

        return mFound;
    }

    @SuppressLint("StringFormatMatches")
    private void showNotFoundDialog(Context context) {
        final AlertDialog.Builder dialog;
        final androidx.appcompat.app.AlertDialog.Builder dialogCompat;
        // Exactly one builder is non-null, and every later step branches on which one that is.
        if (MyAlertDialog.useFrameworkDialog) {
            dialog = new AlertDialog.Builder(context);
            dialogCompat = null;
        } else {
            dialog = null;
            dialogCompat = new androidx.appcompat.app.AlertDialog.Builder(context);
        }

        final SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(context.getString(R.string.search_around_toots_not_found_message, mScreenName, sum(mPageCounts)));

        // スプリットタイムログ有効ならば検索対象の日時を付記する
        if (TkConfig.splitTimeLogEnabled) {
            int length = builder.length();
            builder.append("\n");
            builder.append("target:\t").append(formatDateText(context, mSearchTargetStatusCreatedAt)).append("\n");
            builder.setSpan(new RelativeSizeSpan(0.8f), length, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (dialog != null) {
            dialog.setMessage(builder);
        } else {
            dialogCompat.setMessage(builder);
        }

        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Here dialog is the clicked DialogInterface, which shadows the outer builder
                // variable.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };

        if (dialog != null) {
            dialog.setPositiveButton(R.string.common_ok, okListener);
        } else {
            dialogCompat.setPositiveButton(R.string.common_ok, okListener);
        }

        if (dialog != null) {
            dialog.show();
        } else {
            dialogCompat.show();
        }
    }

    private CharSequence formatDateText(Context context, Date date) {
        // Both formats follow the device settings: locale medium date, plus 12- or 24-hour time,
        // joined by a space.
        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        return dateFormat.format(date) + " " + timeFormat.format(date);
    }

    private int sum(int[] values) {
        int result = 0;
        for (int value : values) {
            result += value;
        }
        return result;
    }

    @Override
    public Boolean doInBackgroundWithInstanceFragment(MastodonClient mastodon, TimelineFragment fragment, String... params) {
        final String tabKey = PaneInfo.getMytweetTabKey(mScreenName);

        // 1. DB内を検索し、保存済みなら表示を終える
        if (doSearchFromDB(fragment.getActivity(), fragment, tabKey)) {
            MyLog.d("found in DB");
            // Reports (100, 100), which onProgressUpdate turns into a full bar.
            publishProgress(100, 100);
            return true;
        }

        // キャンセルが入った
        if (isCancelled()) {
            MyLog.d("cancel detected(after db load)");
            // A null result makes the post-execute step skip both the follow-up and the dialog.
            return null;
        }

        // Reaching here means not found, so the true result with mFound still false leads to the
        // not-found dialog.
        return true;
    }

    @Override
    public void onPostExecuteWithContextFragment(Boolean result, Context context, TimelineFragment fragment) {

        // Called before the checks below so that every exit path passes through it.
        myCloseProgressDialog();

        final long logStart = System.currentTimeMillis();
        final String tabKey = fragment.getPaneInfo().getTabKey();

        // タスク実行中にフラグメントが消された or アカウントID が変化した
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        //  自分（=this）が現在のタスクでないならば終了する
        if (!fragment.unsetCurrentTask(this)) {
            return;
        }

        // ZenraTiaActivityインスタンスが取れないなら何もしない(バックグランド遷移等）
        final ZenraTiaBase zenraTia = fragment.getZenraTiaActivity();
        if (zenraTia == null
                || !zenraTia.mIsForeground) {
            MyLog.tReport("バックグラウンドなので終了する");
            return;
        }

        // Null means cancelled; true covers both the found and the not-found outcomes.
        if (result != null && result) {
            if (!mFound) {
                // 未発見ダイアログを表示
                showNotFoundDialog(context);
            } else {
                // 続きを実行
                mAfterLogic.run();
            }

            MyLog.e("UI Updated [" + tabKey + "]"
                    + " elapsed[{elapsed}ms]",
                    logStart);
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

        mDialog = new ProgressDialog(mContextRef.get());
        mDialog.setMessage("Searching for @" + mScreenName + " tweets...");
        mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mDialog.setMax(100);
        mDialog.setIndeterminate(false);
        // Cancelable, so dismissing the dialog by cancelling it fires the listener below.
        mDialog.setCancelable(true);

        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                MyLog.d("canceled");

                // The background step sees isCancelled and returns null; unsetting the task stops
                // the fragment from treating it as current.
                cancel(true);

                if (mFragmentRef.get() != null) {
                    mFragmentRef.get().unsetCurrentTask(SearchAroundTweetsTask.this);
                }
                Context context = mContextRef.get();
                if (context != null) {
                    Toast.makeText(mContextRef.get(), "Cancelled", Toast.LENGTH_SHORT).show();

                    if (context instanceof ZenraTiaBase) {
                        ((ZenraTiaBase) context).myUpdateToolbars(); // ツールバーの表示更新
                    }
                }

            }
        });

        mDialog.show();
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        if (values.length >= 2) {
            final int totalCount = values[0];
            final int remainCount = values[1];
            mDialog.setMax(100);
            // The percentage is computed in double and truncated, so (300, 150) gives 50 and (7,
            // 3) gives 42.
            mDialog.setProgress((int) (100.0 * remainCount / totalCount));
        }

        super.onProgressUpdate(values);
    }

}
