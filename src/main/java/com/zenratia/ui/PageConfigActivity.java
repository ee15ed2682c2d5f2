/*
 * Lets the user edit the home pane list stored for the current account. onCreate loads the list
 * from shared preferences, or the default home set when nothing is stored, and shows it in a
 * RecyclerView. Rows can be dragged, deleted, marked as the startup pane, or appended from the
 * available panes. Each edit changes mPaneInfoList in place and sets mChanged. saveIfChanged
 * writes the list back as JSON from both onPause and finish. finish returns RESULT_OK only when a
 * save has happened, so the caller rebuilds its panes only in that case.
 */
package com.zenratia.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenratia.PaneInfo;
import com.zenratia.PaneInfoFactory;
import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.util.TPUtil;

import java.util.ArrayList;
import java.util.Collections;

import jp.quasatro.util.MyLog;

/**
 * ページ(ペイン)構成画面。ホームのペイン一覧を並べ替え・追加・削除して保存する。
 */
public class PageConfigActivity extends AppCompatActivity {

    /**
     * Working copy of the pane list, shared by the adapter, the drag callback and both dialogs;
     * saveIfChanged serializes this same list.
     */
    public ArrayList<PaneInfo> mPaneInfoList = new ArrayList<>();

    public PageConfigAdapter mAdapter;

    /**
     * Set by every accepted edit and cleared after each save, so repeated onPause calls with no
     * new edits write nothing.
     */
    public boolean mChanged = false;

    /**
     * Once set, stays true for the rest of the activity, even across later saves, and decides the
     * result returned from finish.
     */
    public boolean mSaved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        TPUtil.myInitApplicationConfigForAllView(this);
        TPUtil.mySetTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.zenratia_page_config_activity);
        setTitle(R.string.menu_page_config);

        // 現在のアカウントのペイン一覧
        final String json = TPConfig.getSharedPreferences(this).getString(getPrefKey(), null);
        // A missing value under this account's key means no saved layout yet, so the default home
        // panes are used.
        if (json == null) {
            PaneInfoFactory.getDefaultHome(mPaneInfoList);
        } else {
            PaneInfoFactory.loadFromJson(mPaneInfoList, json);
        }

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.page_config_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Tap and long press open the same pane menu; onLongClick returns true so the long press
        // is consumed there.
        mAdapter = new PageConfigAdapter(this) {
            @Override
            public void onClick(int position, View clickedView) {
                showPaneMenu(position);
            }

            @Override
            public boolean onLongClick(int position, View clickedView) {
                showPaneMenu(position);
                return true;
            }
        };
        recyclerView.setAdapter(mAdapter);

        // ドラッグハンドルで並べ替え
        final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                // Either position can be -1 (no position) while the adapter is updating, and the
                // move is refused then. Otherwise, dragging row 2 onto row 1 swaps items 2 and 1
                // in the list and tells the adapter about a move from 2 to 1.
                final int fromPos = from.getAdapterPosition();
                final int toPos = to.getAdapterPosition();
                if (fromPos < 0 || toPos < 0) {
                    return false;
                }
                Collections.swap(mPaneInfoList, fromPos, toPos);
                mAdapter.notifyItemMoved(fromPos, toPos);
                mChanged = true;
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            // Long-press dragging is off because long press already opens the pane menu; drags are
            // started through the ItemTouchHelper handed to the adapter below.
            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }
        });
        itemTouchHelper.attachToRecyclerView(recyclerView);
        mAdapter.setItemTouchHelper(itemTouchHelper);

        // ペイン追加
        findViewById(R.id.page_config_add_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddPaneMenu();
            }
        });
    }

    /**
     * Layouts are stored per account: the key is the prefix plus the saved user id, so user 42
     * uses "HomePaneinfoJson_42". When no id is saved, the key ends in 0.
     */
    private String getPrefKey() {
        final long userId = TPConfig.getSharedPreferences(this).getLong("MastodonUserId", 0L);
        return "HomePaneinfoJson_" + userId;
    }

    /**
     * The position is captured when the dialog opens, and the chosen action applies to that index.
     */
    private void showPaneMenu(final int position) {
        final PaneInfo paneInfo = mPaneInfoList.get(position);
        final String[] items = {"Set as startup page", getString(R.string.common_delete)};
        new AlertDialog.Builder(this)
                .setTitle(paneInfo.getDefaultPageTitle(this))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 marks only the chosen pane as startup, compared by identity, and
                        // clears the flag on every other pane; the other item deletes.
                        if (which == 0) {
                            for (PaneInfo pi : mPaneInfoList) {
                                pi.setStartupPane(pi == paneInfo);
                            }
                            mAdapter.notifyDataSetChanged();
                        } else {
                            // 最後の1つは削除しない
                            if (mPaneInfoList.size() <= 1) {
                                // Returning here also skips setting mChanged, so a refused delete
                                // causes no save.
                                return;
                            }
                            mPaneInfoList.remove(position);
                            mAdapter.notifyItemRemoved(position);
                        }
                        mChanged = true;
                    }
                })
                .show();
    }

    /**
     * Lists every pane from getHomeAvailablePanes by its default title. The chosen pane is
     * appended, and the adapter is told about the new last position.
     */
    private void showAddPaneMenu() {
        final ArrayList<PaneInfo> available = new ArrayList<>();
        PaneInfoFactory.getHomeAvailablePanes(available);

        final String[] items = new String[available.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = available.get(i).getDefaultPageTitle(this);
        }
        new AlertDialog.Builder(this)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPaneInfoList.add(available.get(which));
                        mAdapter.notifyItemInserted(mPaneInfoList.size() - 1);
                        mChanged = true;
                    }
                })
                .show();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on pause keeps edits even when the activity is destroyed without going through
        // finish.
        saveIfChanged();
    }

    @Override
    public void finish() {
        // Saving before the mSaved check means edits made since the last pause also count toward
        // RESULT_OK.
        saveIfChanged();

        // 保存した場合は呼び出し元 (ZenraTiaBase) にペインを作り直させる
        if (mSaved) {
            setResult(RESULT_OK);
        }
        super.finish();
    }

    private void saveIfChanged() {
        if (!mChanged) {
            return;
        }
        final String json = PaneInfoFactory.makeJsonText(mPaneInfoList);
        MyLog.d("PageConfigActivity: save " + json);

        final SharedPreferences.Editor editor = TPConfig.getSharedPreferences(this).edit();
        editor.putString(getPrefKey(), json);
        // commit writes synchronously, so the new list is stored before the caller receives the
        // result.
        editor.commit();
        TPConfig.setDataChangedBackupManager(this);

        mChanged = false;
        mSaved = true;
    }
}
