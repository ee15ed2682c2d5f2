/*
 * Collects and shares diagnostics. sendDebugLog shows a dialog offering either the Play Store
 * page, through startStoreActivity, or a debug mail, through doSendDebugLogMail. The mail path
 * writes attach.txt into the app's internal files directory with a device header, the caller's
 * text and the contents of log.txt and output.json, then offers it through a share chooser as a
 * FileProvider URI. Failures in either action are only logged.
 */
package com.zenratia.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.zenratia.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkUtil;

public class DebugUtil {
    /**
     * Any exception in the whole sequence is caught and logged, in which case no chooser appears.
     */
    public static void doSendDebugLogMail(Context context, String str, String subject) {
        try {
            File filesManager = StorageUtil.getInternalStorageAppFilesDirectoryAsFile(context);

            String attachName = filesManager.getAbsolutePath() + "/attach.txt";
            // append is false, so each call overwrites the previous attach.txt.
            FileOutputStream outAttach = new FileOutputStream(attachName, false);

            final String[] fileNames = {"log.txt", "output.json"};

            // The same header text is reused as the mail body below.
            String text = TkUtil.getFormattedVersionString(context, R.string.main_message) + "\n";
            text += "MODEL: " + Build.MODEL + "\n";
            text += "OS: " + Build.VERSION.RELEASE + "\n";
            text += "FINGERPRINT: " + Build.FINGERPRINT + "\n";
            text += "\n" + str + "\n";

            outAttach.write(text.getBytes());

            for (String fileName : fileNames) {

                outAttach.write("----------------------------------------------------------------------\n".getBytes());
                outAttach.write(("----- " + fileName + " -----\n").getBytes());
                outAttach.write("----------------------------------------------------------------------\n".getBytes());

                // A missing or unreadable file is logged and skipped, leaving only its banner, and
                // the loop moves on to the next name.
                try {
                    FileInputStream filein = new FileInputStream(filesManager + "/" + fileName);
                    // The buffer is sized by available() and filled with a single read.
                    byte buf[] = new byte[filein.available()];
                    filein.read(buf);
                    filein.close();
                    outAttach.write(buf);

                } catch (Exception e) {
                    MyLog.i(e);
                }
            }

            // The file is closed before its URI is handed out so the receiver sees the complete
            // contents.
            outAttach.flush();
            outAttach.close();

            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"debug-log@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "[TwitPane] Debug Logs : " + subject);
            intent.putExtra(Intent.EXTRA_TEXT, "TwitPane, debug log files.\n" + text);

            // A FileProvider URI plus the read-grant flag lets the chosen app read the private
            // file.
            Uri uri = TPUtil.getUriForFileProvider(context, attachName);
            MyLog.d("uri[" + uri + "]");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.setType("text/plain");
            // Needed because context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(Intent.createChooser(intent, "Choose Gmail"));

        } catch (Exception e) {
            MyLog.i(e);
        }
    }

    /**
     * Opens the Play Store listing for this app's own package; a missing handler or any other
     * error is only logged.
     */
    public static void startStoreActivity(Context context) {
        try {
            final String urlString = "https://play.google.com/store/" + "apps/details?id=" + context.getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            context.startActivity(intent);
        } catch (Exception e) {
            MyLog.i(e);
        }
    }

    /**
     * Positive opens the store page, neutral sends the mail, negative just closes. subject and str
     * are passed to doSendDebugLogMail in swapped order, matching its parameter list.
     */
    public static void sendDebugLog(final Context context, final String subject, final String str) {

        MyAlertDialog.Builder dialogBuilder = new MyAlertDialog.Builder(context);

        dialogBuilder.setTitle(R.string.debug_mode_send_debug_log_confirm_title);
        dialogBuilder.setMessage(R.string.debug_mode_send_debug_log_confirm_message);

        dialogBuilder.setPositiveButton(R.string.debug_mode_check_update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startStoreActivity(context);
            }
        });

        dialogBuilder.setNeutralButton(R.string.debug_mode_send_debug_log_short, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doSendDebugLogMail(context, str, subject);
            }
        });

        dialogBuilder.setNegativeButton(R.string.common_cancel, null);

        dialogBuilder.show();
    }


}
