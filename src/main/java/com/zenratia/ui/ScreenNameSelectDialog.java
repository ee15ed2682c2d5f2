/*
 * Dialog for choosing a screen name from locally stored user info while typing. onCreate sets up
 * the window, wires the text box, buttons and list, then loads an unfiltered list. Each text
 * change starts a UserInfoLoadTask for the new text and records that text in mLastTextEditText. A
 * task's result replaces the list only if the box still holds the text it queried, so results from
 * earlier keystrokes are dropped. OK, or tapping a row, passes the non-empty box text to the
 * OnFinishListener and dismisses.
 */
package com.zenratia.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.atermenji.android.iconicdroid.icon.FontAwesomeIcon;
import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.ThemeColor;
import com.zenratia.db.MyDatabaseUtil;
import com.zenratia.db.UserInfo;
import com.zenratia.ui.adapter.MyRowAdapterForScreenNameSelectDialog;
import com.zenratia.util.TPUtil;

import java.util.ArrayList;
import java.util.LinkedList;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.IconUtil;
import jp.quasatro.util.MyAsyncTask;
import jp.quasatro.util.MyLog;

public class ScreenNameSelectDialog extends AppCompatDialog {

    /**
     * ユーザリスト(List形式)
     */
    public LinkedList<UserInfo> mUserInfo = new LinkedList<>();

    /**
     * 画面描画用のユーザAdapter
     */
    public MyRowAdapterForScreenNameSelectDialog mAdapter = null;

    /**
     * 前回BackupされているEditBoxの内容
     */
    public String mLastTextEditText = "";

    /**
     * Called with the box text just before the dialog dismisses, and never with an empty string.
     */
    public interface OnFinishListener {
        void onSelected(String screenName);
    }

    public final OnFinishListener mListener;

    /**
     * listener must not be null, since onClickOKButton calls it without a check.
     */
    public ScreenNameSelectDialog(Context context, OnFinishListener listener) {
        super(context);
        mListener = listener;
    }

    /**
     * 初期データを非同期ロードする
     */
    private void loadInitialData() {
        // 初期データ読み込み
        UserInfoLoadTask userInfoLoadTask = new UserInfoLoadTask(null);
        // A null prefix asks for the unfiltered list, and UserInfoLoadTask shows that result only
        // while the box is empty.
        userInfoLoadTask.parallelExecute();
    }

    /**
     * 基本ハンドラのセットアップ
     */
    private void setupHandlers() {

        // @テキスト色
        TextView atTextView = (TextView) findViewById(R.id.at_text);
        atTextView.setTextColor(ThemeColor.titleTextColor);

        // 入力欄テキスト色
        EditText editBox = (EditText) findViewById(R.id.search_edit);
        editBox.setTextColor(ThemeColor.titleTextColor);

        // TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        editBox.setInputType(0x00000021);

        editBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String editTextString = s.toString();
                MyLog.d("TextWatcher: afterTextChanged[" + editTextString + "]");
                // afterTextChanged also fires when setText puts in the same string. Comparing with
                // mLastTextEditText avoids a duplicate query.
                if (editTextString.equals(mLastTextEditText)) {
                    //変更なしのため処理スキップ
                    return;
                }

                // 対象ユーザの一覧更新
                new UserInfoLoadTask(editTextString).parallelExecute();

                // Updated after the task starts, and each task's onPostExecute compares its prefix
                // with this value. Clearing the box queries with an empty string, not null, so it
                // does not trigger the follow-up page load.
                mLastTextEditText = editTextString;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // 何もしない
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 何もしない
            }
        });

        //「リロード」
        ImageButton reloadButton = (ImageButton) findViewById(R.id.reload_button);
        reloadButton.setImageDrawable(IconUtil.createIconDrawable(getContext(), FontAwesomeIcon.REFRESH, 18));
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReloadFriendsFollowersConfirmDialog();
            }
        });

        // ■キャンセル
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // ■OK
        Button okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickOKButton();
            }
        });
    }

    /**
     * 一覧表示のセットアップ
     */
    private void setupListView() {
        // 下半分の一覧表示のセットアップ
        mAdapter = new MyRowAdapterForScreenNameSelectDialog(getContext(), android.R.layout.simple_list_item_1, mUserInfo);
        // The adapter is given mUserInfo itself, and the load tasks mutate that same list and then
        // notify. onCreate runs this before loadInitialData, so mAdapter is set before any task's
        // onPostExecute uses it.
        ListView lv = (ListView) findViewById(R.id.list);
        lv.setAdapter(mAdapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mAdapter == null) {
                    MyLog.warn("mAdapter is null");
                    return;
                }

                // Ignores clicks on positions outside the current list.
                if (position >= 0 && position < mUserInfo.size()) {
                    UserInfo uu = mUserInfo.get(position);

                    EditText editBox = (EditText) findViewById(R.id.search_edit);
                    // setText fires the TextWatcher, which starts a lookup for this name before
                    // onClickOKButton dismisses the dialog.
                    editBox.setText(uu.screenName);

                    // OKボタンと同じ処理
                    onClickOKButton();
                }
            }
        });
    }

    /**
     * With an empty box this returns without dismissing, so the dialog stays open.
     */
    public void onClickOKButton() {
        EditText editBox = (EditText) findViewById(R.id.search_edit);
        String selectedName = editBox.getText().toString();
        if (selectedName.length() == 0) {
            return;
        }

        mListener.onSelected(selectedName);

        dismiss();
    }

    /**
     * Friends/Followerを再取得して一覧を再読み込みするタスク
     *
     */
    public class ReloadFollowFollowerTask extends MyAsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            // The progress dialog opened here is closed in onPostExecute.
            myShowProgressDialog(getContext(), "Loading...");
            super.onPreExecute();
        }

        @Override
        public void onPostExecute(Void result) {
            myCloseProgressDialog();

            // Only an empty box reloads the unfiltered list; with text typed, the current filtered
            // list stays.
            if (mLastTextEditText == null || mLastTextEditText.length() == 0) {
                loadInitialData();
            }

            super.onPostExecute(result);
        }

        @Override
        public Void doInBackground(Void... params) {
            return null;
        }
    }

    /**
     * 追加のユーザ情報を一覧に加えるタスク
     *
     */
    public class LoadFollowOnePageTask extends MyAsyncTask<Void, Void, ArrayList<UserInfo>> {
        @Override
        public ArrayList<UserInfo> doInBackground(Void... params) {
            MyLog.trace("LoadFollowOnePageTask: follow get start");

            return null;
        }

        @Override
        public void onPostExecute(ArrayList<UserInfo> result) {

            // Rows are appended rather than replacing the list, and only while the box is empty,
            // so they join the unfiltered list whose load started this task.
            if (result != null && (mLastTextEditText == null || mLastTextEditText.length() == 0)) {
                // 表示を追加して更新する
                for (UserInfo u : result) {
                    mUserInfo.add(u);
                }
                mAdapter.notifyDataSetChanged();
            }

            super.onPostExecute(result);
        }
    }

    /**
     * ユーザ情報を取得して一覧に登録するタスク
     *
     */
    public class UserInfoLoadTask extends MyAsyncTask<Void, Void, ArrayList<UserInfo>> {

        /**
         * 検索プレフィクス
         */
        public final String mPrefix;

        /**
         * null means the initial unfiltered load; an empty string comes from the TextWatcher when
         * the box is cleared.
         */
        public UserInfoLoadTask(String prefix) {
            mPrefix = prefix;
        }

        @Override
        public ArrayList<UserInfo> doInBackground(Void... params) {
            // 50 matches the threshold in onPostExecute that decides whether to load one more
            // page.
            return MyDatabaseUtil.getUserInfoList(getContext(), mPrefix, 50);
        }

        /**
         * Example: typing "ab" starts tasks for "a" and then "ab". If the "a" result arrives last,
         * mPrefix "a" differs from mLastTextEditText "ab", so that result is dropped.
         */
        @Override
        public void onPostExecute(ArrayList<UserInfo> result) {

            // A null result, or one for text no longer in the box, leaves the current list
            // untouched.
            if (result != null && (mPrefix == null
                    ? (mLastTextEditText == null || mLastTextEditText.length() == 0)
                    : mPrefix.equals(mLastTextEditText))) {
                // 表示を入れ替えて更新する
                mUserInfo.clear();
                for (UserInfo u : result) {
                    mUserInfo.add(u);
                }
                mAdapter.notifyDataSetChanged();

                // 表示の追加取得
                if (mPrefix == null && result.size() < 50) {
                    // 50件に満たない場合は追加で取得できるか試してみる
                    LoadFollowOnePageTask task = new LoadFollowOnePageTask();
                    // Starts only after the unfiltered load returned fewer than 50 rows, and its
                    // result is appended to them.
                    task.parallelExecute();
                }
            }
        }
    }

    /**
     * 確認ダイアログを表示し、了承してもらった場合に再取得
     */
    public void showReloadFriendsFollowersConfirmDialog() {
        Context context = getContext();

        // 設定に応じて標準またはAppCompatのダイアログを使う
        AlertDialog.Builder builder = null;
        androidx.appcompat.app.AlertDialog.Builder compatBuilder = null;
        if (MyAlertDialog.useFrameworkDialog) {
            builder = new AlertDialog.Builder(context);
        } else {
            compatBuilder = new androidx.appcompat.app.AlertDialog.Builder(context);
        }

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Runs only when the user confirms; cancel has a null listener and just closes the
                // confirmation.
                ReloadFollowFollowerTask reloadTask = new ReloadFollowFollowerTask();
                reloadTask.parallelExecute();
            }
        };

        if (builder != null) {
            builder.setTitle(R.string.reload_screen_name_list_confirm_title);
            builder.setMessage(R.string.reload_screen_name_list_confirm_message);
            builder.setPositiveButton(R.string.common_ok, okListener);
            builder.setNegativeButton(R.string.common_cancel, null);
            builder.show();
        } else {
            compatBuilder.setTitle(R.string.reload_screen_name_list_confirm_title);
            compatBuilder.setMessage(R.string.reload_screen_name_list_confirm_message);
            compatBuilder.setPositiveButton(R.string.common_ok, okListener);
            compatBuilder.setNegativeButton(R.string.common_cancel, null);
            compatBuilder.create().show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // ColorDrawable(0) is fully transparent, so the themed drawable set on the root below
        // forms the visible background.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // ADJUST_RESIZE shrinks the window when the keyboard opens, keeping the list and buttons
        // above it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setContentView(R.layout.dialog_screen_name_select);

        // 少し待ってからソフトキーボード表示
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EditText editBox = (EditText) findViewById(R.id.search_edit);

                // スクリーン名入力BOXにフォーカスを合わせてからキーボード表示
                TPUtil.showSoftKeyboard(getContext(), editBox);
            }
        }, 200);

        // テーマカラーの適用
        RelativeLayout root = (RelativeLayout) findViewById(R.id.screenNameSelectDialogRoot);
        // The background drawable follows whether the configured theme is light or dark.
        root.setBackgroundResource(ThemeColor.isLightTheme(TPConfig.theme) ?
                R.drawable.screen_name_select_dialog_bg_white
                : R.drawable.screen_name_select_dialog_bg_black);

        // ハンドラのセットアップ
        setupHandlers();

        // リスト表示のセットアップ
        setupListView();

        // 初期データのロード
        loadInitialData();
    }
}
