/*
 * Shows the shared status list in a selectable mode, lets the user toggle rows, and reports the
 * chosen action back to the caller through the activity result. onCreate reads the scroll
 * position, the follow-count flag and the instance name from the launch intent that createIntent
 * builds, then wires up the RecyclerView and the two buttons. Tapping a row flips its selected
 * flag and updates the count in the title. The OK button opens showMenu: reply and favourite
 * finish with ACTION and SELECTED_ID_LIST extras, while colour labelling opens
 * showColorLabelSettings, which saves the labels itself and then finishes.
 */
package com.zenratia.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.atermenji.android.iconicdroid.icon.IconicIcon;
import com.google.android.gms.common.util.DeviceProperties;
import com.miderix.mastodon4j.api.entity.Status;
import com.zenratia.LabelColor;
import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.ui.adapter.MyRowAdapterForTimeline;
import com.zenratia.ui.compose.ComposeActivityBase;
import com.zenratia.ui.fragments.data.ListData;
import com.zenratia.ui.fragments.data.StatusListData;
import com.zenratia.util.TPUtil;

import java.util.ArrayList;
import java.util.LinkedList;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.IconAlertDialogUtil.IconItem;
import jp.quasatro.util.IconUtil;
import jp.quasatro.util.MyLog;

public class TweetSelectActivity extends AppCompatActivity {
    // 変数
    public static final LinkedList<ListData> sStatusList = new LinkedList<>();

    /**
     * Values placed in the ACTION extra of the result intent, so the caller can tell which menu
     * entry ended the activity.
     */
    public static final int ACTION_INVALID = -1;
    public static final int ACTION_REPLY = 1;
    public static final int ACTION_FAVORITE = 2;
    public static final int ACTION_SET_COLORLABELS = 3;

    /**
     * These keep their -1 defaults when the intent has no extras, and are passed as they are to
     * scrollToPositionWithOffset in setupStatusList.
     */
    public int mFirstVisiblePosition = -1;
    public int mPositionY = -1;
    public boolean mShowFollowCount = false;
    /**
     * Stays null when there are no extras, but becomes an empty string when extras exist without
     * INSTANCE_NAME. It scopes the LabelColor calls.
     */
    public String mInstanceName = null;

    // ////////////////////////////////////////////////////////////////////////
    // ライフサイクル

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Config and theme are applied before super.onCreate and setContentView, so the theme is
        // in place when the views are inflated.
        TPUtil.myInitApplicationConfigForAllView(this);
        ComposeActivityBase.mySetTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tweet_select);

        // 関数呼び出し元によるデータの受け渡しを受け取る
        final Bundle bundle = getIntent().getExtras();
        // The keys must match those written in createIntent.
        if (bundle != null) {
            mFirstVisiblePosition = bundle.getInt("FIRST_VISIBLE_POSITION", -1);
            mPositionY = bundle.getInt("POSITION_Y", -1);
            mShowFollowCount = bundle.getBoolean("SHOW_FOLLOW_COUNT", false);
            mInstanceName = bundle.getString("INSTANCE_NAME", "");
        }

        {
            final RecyclerView listView = findViewById(R.id.list);

            // This runs after the extras are read because setupStatusList uses mShowFollowCount
            // and the scroll fields.
            setupStatusList(listView);
        }

        {
            // OKボタン
            final Button ok = findViewById(R.id.ok_button);
            ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showMenu();
                }
            });
        }

        {
            // 戻るボタン
            final Button exit = findViewById(R.id.cancel_button);
            exit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Finishing without setResult leaves the default cancelled result, so the
                    // caller gets no ACTION extra.
                    finish();
                }
            });
        }

        // The starting count can be above zero because the selected flags live on the static list.
        myUpdateTitle();
    }

    // ////////////////////////////////////////////////////////////////////////
    // メニュー

    private void showColorLabelSettings() {
        // Every entry uses the same icon and differs only in colour; the clear entry passes 0.
        final IconicIcon menuIcon = IconicIcon.STOP;
        AlertDialog.Builder builder1 = null;
        androidx.appcompat.app.AlertDialog.Builder builder2a = null;
        // Only one builder is created, depending on the dialog flag; the null checks further down
        // pick whichever one exists.
        if (MyAlertDialog.useFrameworkDialog) {
            builder1 = new AlertDialog.Builder(this);
        } else {
            builder2a = new androidx.appcompat.app.AlertDialog.Builder(this);
        }

        final TweetSelectActivity activity = this;

        final ArrayList<IconItem> items = new ArrayList<>();
        // Entry 0 clears the labels, so colour i sits at dialog position i + 1.
        items.add(IconUtil.createIconItem(this, R.string.menu_cancel_color_label_short, menuIcon, 0));
        final SharedPreferences pref = TPConfig.getSharedPreferences(this);
        for (int i=0; i<LabelColor.colorInfos.length; i++) {
            final LabelColor.ColorInfo colorInfo = LabelColor.colorInfos[i];
            items.add(IconUtil.createIconItemFromText(this, colorInfo.getColorName(this, pref), menuIcon, colorInfo.getColor()));
        }
        final ArrayAdapter<IconItem> adapter = DeviceProperties.createAdapter(this, items);

        // メニュー選択後の処理
        final DialogInterface.OnClickListener selectListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The selection is read again from the shared list at click time. Rows
                        // that are not statuses are skipped, and the same author may appear more
                        // than once, which just sets the same label again.
                        final ArrayList<Long> selectedIds = new ArrayList<>();
                        for (ListData item : sStatusList) {
                            if (item.selected && item.type == ListData.Type.STATUS) {
                                // 投稿者 (ブーストは元の投稿者) にラベルを付ける
                                final Status status = item.as(StatusListData.class).getStatus(activity);
                                // For a boost, the label goes to the author of the boosted post,
                                // not to the account that boosted it.
                                selectedIds.add((status.getReblog() != null ? status.getReblog() : status).getAccount().getId());
                            }
                        }

                        if (which == 0) {
                            // キャンセル
                            for (long id : selectedIds) {
                                LabelColor.remove(mInstanceName, id);
                            }
                        } else {
                            // This removes the offset added by the clear entry: tapping position 3
                            // uses colorInfos[2].
                            final int index = which - 1;
                            final int colorId = LabelColor.colorInfos[index].colorId;

                            for (long id : selectedIds) {
                                LabelColor.setUserColor(mInstanceName, id, colorId);
                            }
                        }

                        // 保存
                        LabelColor.save(activity);

                        final Intent data = new Intent();
                        data.putExtra("ACTION", ACTION_SET_COLORLABELS);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                };

        if (builder1 != null) {
            builder1.setAdapter(adapter, selectListener);
        } else if (builder2a != null) {
            builder2a.setAdapter(adapter, selectListener);
        }

        // When builder1 is null, builder2a was created above, so one of the two is always
        // available here.
        final MyAlertDialog dialog = (builder1 != null) ? new MyAlertDialog(builder1.create())
                                                        : new MyAlertDialog(builder2a.create());
        dialog.show();
    }

    public void showMenu() {
        // 選択された項目のID一覧を作成
        final ArrayList<Long> selectedIdList = new ArrayList<>();
        // This takes each selected row's own ID for rows of any type, unlike the colour dialog,
        // which maps statuses to account IDs.
        for (ListData item : sStatusList) {
            if (item.selected) {
                selectedIdList.add(item.getId());
            }
        }
        // With nothing selected, it finishes with RESULT_OK but no data intent, so the caller
        // receives no ACTION.
        if (selectedIdList.size() == 0) {
            // 選択項目なし
            setResult(RESULT_OK); // 選択項目なし
            finish();
            return;
        }
        // The IDs are copied into a primitive array so they can go into the intent as a long[]
        // extra from the final listener.
        final long[] selectedIds = new long[selectedIdList.size()];
        for (int i=0; i<selectedIdList.size(); i++) {
            selectedIds[i] = selectedIdList.get(i);
        }

        AlertDialog.Builder builder1 = null;
        androidx.appcompat.app.AlertDialog.Builder builder2a = null;
        if (MyAlertDialog.useFrameworkDialog) {
            builder1 = new AlertDialog.Builder(this);
        } else {
            builder2a = new androidx.appcompat.app.AlertDialog.Builder(this);
        }

        // メニュー項目作成
        final ArrayList<IconItem> items = new ArrayList<>();
        // Item positions 0, 1 and 2 match the switch cases below, so reordering the items means
        // updating the switch.
        items.add(IconUtil.createIconItem(this, R.string.menu_reply, EntypoIcon.REPLY, TPConfig.funcColorTwitterAction));
        items.add(IconUtil.createIconItem(this,
                TPConfig.favOrLike(R.string.menu_create_favorite_favorite),
                TPConfig.getLikeIcon(),
                TPConfig.getLikeIconColor(TPConfig.funcColorTwitterAction, true))
        );
        items.add(IconUtil.createIconItem(this, R.string.menu_set_color_label_dots, EntypoIcon.LAYOUT, 0xff009944));

        // メニュー選択後の処理
        final DialogInterface.OnClickListener selectListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case 0: {
                            // 返信
                            final Intent data = new Intent();
                            data.putExtra("SELECTED_ID_LIST", selectedIds); // ID の配列を渡す
                            data.putExtra("ACTION", ACTION_REPLY);
                            setResult(RESULT_OK, data);
                            finish();
                            break;
                        }
                        case 1: {
                            // お気に入り
                            final Intent data = new Intent();
                            data.putExtra("SELECTED_ID_LIST", selectedIds); // ID の配列を渡す
                            data.putExtra("ACTION", ACTION_FAVORITE);
                            setResult(RESULT_OK, data);
                            finish();
                            break;
                        }
                        case 2: {
                            // 色設定
                            showColorLabelSettings();
                            break;
                        }
                        }
                    }
                };

        if (items.size() == 0) {
            MyLog.debug("showListItemClickMenu: no items");
            return;
        }

        final ArrayAdapter<IconItem> adapter = DeviceProperties.createAdapter(this, items);

        if (builder1 != null) {
            builder1.setAdapter(adapter, selectListener);
        } else if (builder2a != null) {
            builder2a.setAdapter(adapter, selectListener);
        }

        final MyAlertDialog dialog = (builder1 != null) ? new MyAlertDialog(builder1.create())
                                                        : new MyAlertDialog(builder2a.create());
        dialog.show();
    }

    // ////////////////////////////////////////////////////////////////////////
    // 汎用ヘルパ

    public static Intent createIntent(Context context, int firstVisiblePosition, int positionY, String instanceName, boolean showFollowCount) {
        // These keys must match the ones read in onCreate.
        final Intent intent = new Intent(context, TweetSelectActivity.class);
        intent.putExtra("FIRST_VISIBLE_POSITION", firstVisiblePosition);
        intent.putExtra("POSITION_Y", positionY);
        intent.putExtra("SHOW_FOLLOW_COUNT", showFollowCount);
        intent.putExtra("INSTANCE_NAME", instanceName);
        return intent;
    }

    /**
     * 取得ステータスリストの設定
     */
    private void setupStatusList(final RecyclerView listView) {
        final MyRowAdapterForTimeline.Config config = new MyRowAdapterForTimeline.Config();
        // -1L is the fallback when no user ID is stored.
        config.myUserId = TPConfig.getMyUserId(this, -1L);
        config.disableMute = false;
        config.showSelection = true;
        config.showFollowCount = mShowFollowCount;

        // The adapter is built directly on sStatusList, with no parent and an ID of -1L.
        final MyRowAdapterForTimeline adapter = new MyRowAdapterForTimeline(this, null, -1L, sStatusList, config);

        // レイアウトマネージャをアタッチする
        TPUtil.setupRecyclerView(listView, this);
        listView.setAdapter(adapter);

        // onClick onLongClick
        config.mImageGetter = new MyImageGetterForRowAdapter(this, adapter);
        config.onRowClickListener = new MyRowAdapterForTimeline.OnRowClickListener() {
            // Only a plain row tap does anything in this mode. The other callbacks are empty, and
            // the long-click ones return false so the event is not consumed.
            @Override
            public void onClickReplyThumbnail(ListData data, int position) {

            }

            @Override
            public void onClickQuoteArea(ListData data, int position) {

            }

            @Override
            public void onClickThumbnail(ListData data, int position) {

            }

            @Override
            public void onClickSpoilerButton(ListData data, int position) {

            }

            @Override
            public void onClickSensitiveButton(ListData data, int position) {

            }

            @Override
            public void onClickPicture(View targetView, ListData data, int position, int pictureIndex) {

            }

            @Override
            public boolean onLongClickThumbnail(ListData data, int position) {
                return false;
            }

            @Override
            public boolean onLongClick(ListData data, int position, View targetView) {
                return false;
            }

            @Override
            public void onClick(ListData data, int position, View targetView) {
                // The adapter is fetched from the view at click time and checked for null instead
                // of being captured.
                MyRowAdapterForTimeline rowAdapter = (MyRowAdapterForTimeline) listView.getAdapter();
                if (rowAdapter == null) {
                    MyLog.warn("mAdapter is null");
                    return;
                }

                // アイテムの選択状態を切替
                ListData item = rowAdapter.items.get(position);
                // A second tap on the same row deselects it.
                item.selected = !item.selected;

                // Refreshes the count in the title, for example from [1] to [2].
                myUpdateTitle();

                // 再描画
                rowAdapter.notifyDataSetChanged();
            }
        };

        // スクロール位置をセット
        MyLog.debug("scrollToPositionWithOffset[" + mFirstVisiblePosition + "][" + mPositionY + "]");
        // Restores the caller's scroll position and offset; -1 values are passed through
        // unchanged.
        RecyclerViewUtil.scrollToPositionWithOffset(listView, mFirstVisiblePosition, mPositionY);
    }

    public void myUpdateTitle() {
        // The count is appended to the base title: with two selected rows it reads the title
        // followed by " [2]".
        String title = getString(R.string.title_activity_toot_select);

        int selectedCount = 0;
        for (ListData item : sStatusList) {
            if (item.selected) {
                selectedCount++;
            }
        }

        title += " [" + selectedCount + "]";

        // The action bar is null when the theme has none, and then the count is not shown.
        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(title);
        }
    }
}
