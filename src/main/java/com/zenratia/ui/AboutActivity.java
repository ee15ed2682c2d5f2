/*
 * Shows the about screen with a version line, a bundled HTML page loaded into a WebView without
 * caching, and a back button that finishes with RESULT_OK. A long press on the logo toggles
 * TkConfig.splitTimeLogEnabled: when it is on, a list dialog offers switching it off or sending a
 * debug log, and when it is off, a Yes/No dialog switches it on, each change followed by
 * TPConfig.save. MyAlertDialog.useFrameworkDialog picks either the framework or the AndroidX
 * dialog builder, and each branch creates exactly one of them.
 */
package com.zenratia.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenratia.R;
import com.zenratia.TPConfig;
import com.zenratia.util.DebugUtil;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.TkConfig;
import jp.quasatro.util.TkUtil;

public class AboutActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        // バージョン文字列の埋め込み
        TextView tv = (TextView) findViewById(R.id.app_name_text);
        tv.setText(TkUtil.getFormattedVersionString(getApplicationContext(), R.string.main_message));

        // webview
        WebView vwWeb = (WebView) findViewById(R.id.web_view);

        WebSettings webSettings = vwWeb.getSettings();
        // LOAD_NO_CACHE makes the WebView fetch the asset page fresh instead of reusing cached
        // content.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        vwWeb.loadUrl("file:///android_asset/about_html/zenratia.html");

        // [戻る] ボタン
        Button btnBack = (Button) findViewById(R.id.back_button);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The result is set before finish so the launching activity receives RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }
        });

        // ロングタップでデバッグモードのON/OFF切替
        ImageView logo = (ImageView) findViewById(R.id.ImageView01);
        logo.setLongClickable(true); // 無効にされている場合は有効化

        logo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (TkConfig.splitTimeLogEnabled) {

                    // すでに有効になっている場合は無効にするかのメニューを提示する

                    AlertDialog.Builder dialogSimple = null;
                    androidx.appcompat.app.AlertDialog.Builder dialogSupport = null;
                    // Only one builder is created; later steps test dialogSimple for null to keep
                    // using the same builder, and the asserts mark that dialogSupport is the one
                    // in use otherwise.
                    if (MyAlertDialog.useFrameworkDialog) {
                        dialogSimple = new AlertDialog.Builder(AboutActivity.this);
                    } else {
                        dialogSupport = new androidx.appcompat.app.AlertDialog.Builder(AboutActivity.this);
                    }

                    // The order of these items must match the switch in the handler: index 0 turns
                    // debug mode off, 1 sends the log, and 2, the cancel item, falls to default
                    // and does nothing.
                    CharSequence[] items = {
                            getString(R.string.debug_mode_cancel),
                            getString(R.string.debug_mode_send_debug_log),
                            getString(R.string.common_cancel),
                    };

                    if (dialogSimple != null) {
                        dialogSimple.setTitle(R.string.debug_mode_menu);
                    } else {
                        assert dialogSupport != null;
                        dialogSupport.setTitle(R.string.debug_mode_menu);
                    }

                    DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0: {
                                    // disable debug mode
                                    TkConfig.splitTimeLogEnabled = false;
                                    TPConfig.save(getApplicationContext());

                                    Toast.makeText(getApplicationContext(), R.string.debug_mode_canceled, Toast.LENGTH_SHORT).show();
                                    break;
                                }

                                case 1: {
                                    DebugUtil.sendDebugLog(AboutActivity.this, "about", "");
                                    break;
                                }

                                default:
                                    break;
                            }
                        }
                    };

                    if (dialogSimple != null) {
                        dialogSimple.setItems(items, handler);
                        // Framework and AndroidX builders both create and display the dialog on
                        // show(), so either path shows the same list.
                        dialogSimple.create().show();
                    } else {
                        assert dialogSupport != null;
                        dialogSupport.setItems(items, handler);
                        dialogSupport.show();
                    }

                } else {

                    // 無効な場合はデバッグモードを有効にするかの確認を提示する

                    AlertDialog.Builder dialogSimple = null;
                    androidx.appcompat.app.AlertDialog.Builder dialogSupport = null;
                    if (MyAlertDialog.useFrameworkDialog) {
                        dialogSimple = new AlertDialog.Builder(AboutActivity.this);
                    } else {
                        dialogSupport = new androidx.appcompat.app.AlertDialog.Builder(AboutActivity.this);
                    }

                    if (dialogSimple != null) {
                        dialogSimple.setTitle(R.string.debug_mode_confirm_title);
                    } else {
                        assert dialogSupport != null;
                        dialogSupport.setTitle(R.string.debug_mode_confirm_title);
                    }
                    if (dialogSimple != null) {
                        dialogSimple.setMessage(R.string.debug_mode_confirm_message);
                    } else {
                        assert dialogSupport != null;
                        dialogSupport.setMessage(R.string.debug_mode_confirm_message);
                    }

                    // Attached only to the Yes button, so which is not checked; No has a null
                    // listener and just dismisses.
                    DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                         // enable debug mode
                            TkConfig.splitTimeLogEnabled = true;
                            TPConfig.save(getApplicationContext());

                            Toast.makeText(getApplicationContext(), R.string.debug_mode_entered, Toast.LENGTH_SHORT).show();
                        }
                    };

                    if (dialogSimple != null) {
                        dialogSimple.setPositiveButton("Yes", handler);
                        dialogSimple.setNegativeButton("No", null);

                        dialogSimple.show();
                    } else {
                        assert dialogSupport != null;
                        dialogSupport.setPositiveButton("Yes", handler);
                        dialogSupport.setNegativeButton("No", null);

                        dialogSupport.show();
                    }
                }

                // Returning false reports the long press as not consumed by this listener.
                return false;
            }
        });
    }
}
