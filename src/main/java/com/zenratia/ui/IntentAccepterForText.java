/*
 * Receives shared text and opens TootComposeActivity with it. EXTRA_SUBJECT and EXTRA_TEXT are
 * joined with a space, or one is used alone, as BODY, and the cursor extras are set to 0. The
 * activity waits for the compose screen's result and then finishes. If anything throws, it
 * finishes without launching the compose screen.
 */
package com.zenratia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenratia.ui.compose.TootComposeActivity;

import jp.quasatro.util.MyLog;

public class IntentAccepterForText extends Activity {

    public static final int SHOW_WRITE_VIEW = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent show_write = TootComposeActivity.createIntent(this, -1L);

        try {
            Intent orig_intent = getIntent();

            Bundle b = orig_intent.getExtras();
            // With no extras, the compose screen opens with no BODY.
            if (b != null) {
                CharSequence text = b.getCharSequence(Intent.EXTRA_TEXT);
                CharSequence subject = b.getCharSequence(Intent.EXTRA_SUBJECT);
                if (subject != null) {
                    String subject_s = subject.toString();
                    if (text != null) {
                        // Example: subject "Hi" and text "there" give "Hi there".
                        show_write.putExtra("BODY", subject_s + ' ' + text);
                    } else {
                        show_write.putExtra("BODY", subject_s);
                    }
                } else if (text != null) {
                    show_write.putExtra("BODY", text);
                }
            }

            show_write.putExtra("INIT_CURSOR_START", 0);
            show_write.putExtra("INIT_CURSOR_END", 0);

            // Launched for a result so that onActivityResult finishes this activity once the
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
