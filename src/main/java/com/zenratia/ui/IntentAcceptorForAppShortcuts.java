/*
 * Turns app shortcut URIs into screens. The new-post URI opens TootComposeActivity and the search
 * URI opens screen code 9 from ZenraTiaBase.createIntent, each started for a result so this
 * activity finishes once that screen returns. Missing data, an unknown URI or an exception
 * finishes it at once.
 */
package com.zenratia.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zenratia.ZenraTiaBase;
import com.zenratia.ui.compose.TootComposeActivity;

import jp.quasatro.util.MyLog;

public class IntentAcceptorForAppShortcuts extends Activity {

    public static final int REQUEST_CODE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            final Intent intent = getIntent();
            Uri data = intent.getData();
            if (data == null) {
                MyLog.logError("no data");
                finish();
                return;
            }

            // The whole URI string must match exactly, so any added query, path segment or
            // trailing slash falls through to default.
            switch (data.toString()) {
            case "twitpane://tweet":
                doNewTweet();
                break;

            case "twitpane://search":
                doSearch();
                break;

            default:
                finish();
                break;
            }
        } catch (Exception e) {
            MyLog.i(e);
            finish();
        }
    }

    private void doNewTweet() {
        Intent intent = TootComposeActivity.createIntent(this, -1);
        startActivityForResult(intent, REQUEST_CODE);
    }

    private void doSearch() {
        Intent searchActivityIntent = ZenraTiaBase.createIntent(this, 9, -1);
        startActivityForResult(searchActivityIntent, REQUEST_CODE);
    }

    /**
     * Any result ends this activity, whatever its request code or result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        finish();
    }
}
