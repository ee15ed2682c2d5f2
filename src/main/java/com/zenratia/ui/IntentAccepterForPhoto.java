/*
 * Receives share and view intents and opens TootComposeActivity with their content. The subject
 * and text extras become BODY. SEND passes one stream as URI, SEND_MULTIPLE passes a list as
 * URI_LIST, and VIEW with no extras passes the intent data as URI. The activity stays until the
 * compose screen returns a result and then finishes. If building or launching the intent throws,
 * it finishes without opening the compose screen.
 */
package com.zenratia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.zenratia.ui.compose.TootComposeActivity;

import java.util.ArrayList;

import jp.quasatro.util.MyLog;

public class IntentAccepterForPhoto extends Activity {

    public static final int SHOW_WRITE_VIEW = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built before the try, so it exists even if reading the incoming intent fails.
        Intent show_write = TootComposeActivity.createIntent(this, -1L);

        try {

            Intent orig_intent = getIntent();
            String action = orig_intent.getAction();
            MyLog.info("action[" + action + "], data[" + orig_intent.getData() + "][" + orig_intent.getDataString() + "]");

            Bundle b = orig_intent.getExtras();
            if (b != null) {
                CharSequence text = b.getCharSequence(Intent.EXTRA_TEXT);
                CharSequence subject = b.getCharSequence(Intent.EXTRA_SUBJECT);
                if (subject != null) {
                    String subject_s = subject.toString();
                    if (text != null) {
                        // Example: subject "Hi" and text "there" give a BODY of "Hi there".
                        // Subject alone gives "Hi", and text alone gives "there".
                        show_write.putExtra("BODY", subject_s + ' ' + text);
                    } else {
                        show_write.putExtra("BODY", subject_s);
                    }
                } else if (text != null) {
                    show_write.putExtra("BODY", text);
                }

                // SEND
                if (Intent.ACTION_SEND.equals(action)) {
                    // action:android.intent.action.SEND の場合
                    if (b.containsKey(Intent.EXTRA_STREAM)) {
                        // Copied only when the extras actually contain EXTRA_STREAM.
                        Parcelable imageUri = orig_intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        show_write.putExtra("URI", imageUri);
                    }
                }

                // SEND_MULTIPLE
                if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                    // action:android.intent.action.SEND_MULTIPLE の場合
                    if (b.containsKey(Intent.EXTRA_STREAM)) {
                        ArrayList<Parcelable> uris = orig_intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                        show_write.putParcelableArrayListExtra("URI_LIST", uris);
                    }
                }
            } else {

                // VIEW
                if (Intent.ACTION_VIEW.equals(action) && orig_intent.getData() != null) {
                    show_write.putExtra("URI", orig_intent.getData());
                }
            }

            // Both cursor extras are 0, which puts the caret at the start of the body.
            show_write.putExtra("INIT_CURSOR_START", 0);
            show_write.putExtra("INIT_CURSOR_END", 0);

            // Launched for a result so that onActivityResult can finish this activity when the
            // compose screen closes.
            startActivityForResult(show_write, SHOW_WRITE_VIEW);

        } catch (Exception e) {

            MyLog.i(e);

            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 結果に依存しない
        finish();
    }
}
