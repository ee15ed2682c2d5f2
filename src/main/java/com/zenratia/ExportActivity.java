/*
 * Runs the preferences export synchronously in onCreate, with no layout. It hands the resulting
 * file path back to the caller as the EXPORT_FILE_PATH extra with RESULT_OK, then finishes.
 */
package com.zenratia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenratia.util.TPUtil;

import jp.quasatro.util.MyLog;

/**
 * Prefsエクスポートを行うActivity。
 */
public class ExportActivity extends Activity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyLog.info("ExportActivity: export start");
        String exportFilePath = TPUtil.doPrefsExport(this);
        MyLog.info("ExportActivity: export done[" + exportFilePath + "]");

        // 実行結果を返す
        Intent intent = new Intent();
        intent.putExtra("EXPORT_FILE_PATH", exportFilePath);
        setResult(RESULT_OK, intent);
        finish();
    }
}
