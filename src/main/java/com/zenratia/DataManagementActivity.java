/*
 * Activity with no layout of its own that shows one dialog listing three data tasks: clearing the
 * cache, vacuuming the database and resetting tab data. Clearing the cache starts a task that
 * finishes this activity when it completes. The other two choices open confirmation dialogs from
 * their task classes and do not finish the activity here. Cancel or back finishes the activity,
 * and onDestroy dismisses the dialog.
 */
package com.zenratia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.atermenji.android.iconicdroid.icon.EntypoIcon;
import com.google.android.gms.common.util.DeviceProperties;
import com.zenratia.ui.config.ResetTabDataTask;
import com.zenratia.ui.config.VacuumDBTask;

import java.util.ArrayList;
import java.util.List;

import jp.quasatro.util.IconAlertDialogUtil;
import jp.quasatro.util.IconUtil;

/**
 * データ管理画面
 */
public class DataManagementActivity extends Activity {

    public static final int CA_ICON_COLOR_DANGER = 0xFFFF4444;

    public AlertDialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A local alias used by the last two items, which share the database icon.
        final EntypoIcon ICON_DATABASE = EntypoIcon.DATABASE;

        super.onCreate(savedInstanceState);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.drawable.ic_launcher);

        // Items
        final List<IconAlertDialogUtil.IconItem> items = new ArrayList<>();
        // The list order sets the which index in the click handler: 0 clears the cache, 1 vacuums,
        // 2 resets. Adding or reordering items must change both places.
        items.add(IconUtil.createIconItem(this, R.string.config_clear_cache, EntypoIcon.TRASH, CA_ICON_COLOR_DANGER));
        items.add(IconUtil.createIconItem(this, R.string.config_vacuum_db, ICON_DATABASE, CA_ICON_COLOR_DANGER));
        items.add(IconUtil.createIconItem(this, R.string.config_reset_tab_data, ICON_DATABASE, CA_ICON_COLOR_DANGER));

        // Tapping a list item closes this dialog before the chosen case runs.
        builder.setAdapter(DeviceProperties.createAdapter(this, items), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case 0:
                        // キャッシュクリア
                        new CacheDeleteTaskForDataManagement(DataManagementActivity.this).execute();
                        break;

                    case 1:
                        // DB VACUUM
                        VacuumDBTask.showVacuumDBTaskConfirmDialog(DataManagementActivity.this);
                        break;

                    case 2:
                        // タブデータリセット
                        ResetTabDataTask.showResetTabDataTaskConfirmDialog(DataManagementActivity.this);
                        break;

                    // Reached only if the list holds more than three items.
                    default:
                        finish();
                        break;
                }
            }
        });

        builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // 終了
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                // 終了
                finish();
            }
        });

        // Kept in a field so onDestroy can dismiss it.
        mDialog = builder.create();
        mDialog.show();
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps the dialog from outliving its activity's window.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }
}
