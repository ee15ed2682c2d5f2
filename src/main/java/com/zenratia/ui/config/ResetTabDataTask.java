/*
 * Confirms and then runs a background task that clears the folder tab data through
 * DeleteAllTabRecordsTaskBase. A static method builds an OK/Cancel dialog, and OK starts a new
 * task. When the task finishes, it shows a toast and closes the screen if it was started from
 * DataManagementActivity.
 */
package com.zenratia.ui.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.zenratia.DataManagementActivity;
import com.zenratia.R;
import com.zenratia.util.DeleteAllTabRecordsTaskBase;

import jp.quasatro.ui.MyAlertDialog;

/**
 * フォルダタブのデータをリセットする
 *
 */
public class ResetTabDataTask extends DeleteAllTabRecordsTaskBase {

	/**
	 * データ削除の確認と実行.
	 */
	public static void showResetTabDataTaskConfirmDialog(final Activity activity) {
        // The choice between builders follows MyAlertDialog.useFrameworkDialog; exactly one of the
        // two is non-null.
        AlertDialog.Builder ad_build;
        androidx.appcompat.app.AlertDialog.Builder ad_build_fw;
        if (MyAlertDialog.useFrameworkDialog) {
            ad_build = new AlertDialog.Builder(activity);
            ad_build_fw = null;
        } else {
            ad_build = null;
            ad_build_fw = new androidx.appcompat.app.AlertDialog.Builder(activity);
        }

        if (ad_build != null) {
            ad_build.setTitle(R.string.config_reset_tab_data);
        } else {
            ad_build_fw.setTitle(R.string.config_reset_tab_data);
        }


        if (ad_build != null) {
            ad_build.setMessage(R.string.config_reset_tab_data_confirm_message);
        } else {
            ad_build_fw.setMessage(R.string.config_reset_tab_data_confirm_message);
        }

		// OK : Reset Tab
        final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                // Each OK tap creates a new task bound to the activity that opened the dialog.
                final ResetTabDataTask task = new ResetTabDataTask(activity);
                // Starts the deletion through the base class's parallelExecute with no arguments;
                // the dialog does not wait for it.
                task.parallelExecute(new Void[0]);
			}
		};
        if (ad_build != null) {
            ad_build.setPositiveButton(R.string.common_ok, onClickListener);
        } else {
            ad_build_fw.setPositiveButton(R.string.common_ok, onClickListener);
        }

		// Cancel
        if (ad_build != null) {
            // A null listener on Cancel just closes the dialog, and nothing is deleted.
            ad_build.setNegativeButton(R.string.common_cancel, null);
        } else {
            ad_build_fw.setNegativeButton(R.string.common_cancel, null);
        }

        final MyAlertDialog dialog;
        if (ad_build != null) {
            // Both builder kinds end up wrapped in MyAlertDialog, so the show call below is the
            // same either way.
            dialog = new MyAlertDialog(ad_build.create());
        } else {
            dialog = new MyAlertDialog(ad_build_fw.create());
        }


		// show
		dialog.show();
	}

    /**
     * The context passed here is the one onPostExecute uses for the toast and the finish check.
     */
    public ResetTabDataTask(Context context) {
		super(context);
	}

	@Override
	public void onPostExecute(Void result) {
		// Runs the base class's completion step before the toast and the finish.
		super.onPostExecute(result);

		// The toast text is a fixed literal, not a string resource.
		Toast.makeText(mContext, "Cleared", Toast.LENGTH_SHORT).show();

        // Only when started from DataManagementActivity does the screen close after clearing;
        // other contexts stay open.
        if ((mContext instanceof DataManagementActivity) ) {
            ((Activity)mContext).finish();
        }
	}

}
