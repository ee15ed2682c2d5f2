/*
 * Opens web pages in a Chrome Custom Tab with the app's toolbar color, slide animations and one
 * extra overflow menu item. bindCustomTabsService connects to the Chrome package, and once the
 * connect callback fires it stores a client and a new session in the instance fields.
 * launchCustomTabs reads that session and builds the intent extras by hand under their raw key
 * strings, attaching the session when one exists. unbindCustomTabsService releases the connection
 * and clears all three fields. A launch also works before or without a bind, just with no session
 * attached.
 */
package com.zenratia.util;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.content.ContextCompat;

import com.zenratia.IntentReceiverForShareFromChromeCustomTabs;
import com.zenratia.R;
import com.zenratia.ThemeColor;

import java.util.ArrayList;

import jp.quasatro.util.MyLog;

public class ChromeCustomTabsHelper {

    /**
     * Set when the service connects and cleared on disconnect or unbind; launchCustomTabs does not
     * read it.
     */
    public CustomTabsClient mClient;

    /**
     * Created in the connect callback; only unbindCustomTabsService clears it, and a disconnect
     * leaves it set.
     */
    public CustomTabsSession mCustomTabsSession;

    /**
     * Non-null from the moment a bind is requested, which is what stops a second bind.
     */
    public CustomTabsServiceConnection mConnection;

    public void bindCustomTabsService(Context context) {
        // Already bound, so binding again is skipped. A later bind after
        // unbindCustomTabsService works because that method clears mConnection.
        if (mConnection != null) {
            return;
        }

        final Context applicationContext = context.getApplicationContext();

        mConnection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                mClient = client;

                ChromeCustomTabsHelper h = ChromeCustomTabsHelper.this;
                // The session only exists after this callback runs. Until then launchCustomTabs
                // builds an intent with no session.
                h.mCustomTabsSession = h.mClient.newSession(new CustomTabsCallback() {
                    // Navigation events are only logged; no state changes on them.
                    @Override
                    public void onNavigationEvent(int navigationEvent, Bundle extras) {
                        MyLog.d("onNavigationEvent: Code = " + navigationEvent);
                    }
                });
            }

            // Only the client is dropped here; the session and connection fields keep their
            // values.
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mClient = null;
            }
        };

        // The connection holds the application context rather than the caller's, so it does not
        // keep an Activity alive (bindCustomTabsService hands it over and binds with
        // BIND_AUTO_CREATE | BIND_WAIVE_PRIORITY).
        String packageName = "com.android.chrome";
        // Binding targets only this one package name.
        CustomTabsClient.bindCustomTabsService(applicationContext, packageName, mConnection);
    }

    public void launchCustomTabs(Activity activity, String url) {
        // The field is read once into a local so the null check and the builder see the same value
        // even if the connect callback runs in between.
        final CustomTabsSession session = mCustomTabsSession;

        Intent intent = new Intent("android.intent.action.VIEW");
        // This builder only carries the toolbar color, which is read back out and written as an
        // extra further down.
        CustomTabColorSchemeParams.Builder builder = new CustomTabColorSchemeParams.Builder();

        if (session != null) {
            // the session's package, binder and id, as CustomTabsIntent.Builder puts them
            intent = new CustomTabsIntent.Builder(session).build().intent;
        }

        // OR-ing in 0xff000000 forces full opacity, so a stored 0x00336699 becomes 0xff336699 with
        // the RGB part kept.
        int color = ThemeColor.actionBarColor | 0xff000000;
        builder.setToolbarColor(color);
        // Value 1 is the Custom Tabs constant for showing the page title.
        intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
        // The slide-in-right/slide-out-left pair is the enter animation, passed to startActivity
        // as options at the end; the mirrored pair below becomes the exit animation extra.
        ActivityOptions options = ActivityOptions.makeCustomAnimation(activity, R.anim.slide_in_right, R.anim.slide_out_left);
        Bundle bundle = options.toBundle();
        options = ActivityOptions.makeCustomAnimation(activity, R.anim.slide_in_left, R.anim.slide_out_right);
        intent.putExtra("android.support.customtabs.extra.EXIT_ANIMATION_BUNDLE", options.toBundle());
        intent.putExtra("android.support.customtabs.extra.SHARE_MENU_ITEM", true);

        // Tapping the added menu item sends a broadcast to this receiver.
        Intent actionIntent = new Intent(activity.getApplicationContext(), IntentReceiverForShareFromChromeCustomTabs.class);
        PendingIntent pi = PendingIntent.getBroadcast(activity.getApplicationContext(), 0, actionIntent, 0);

        ArrayList<Bundle> menuItems = new ArrayList<Bundle>();
        Bundle overflowMenuItem = new Bundle();
        overflowMenuItem.putString("android.support.customtabs.customaction.MENU_ITEM_TITLE", activity.getString(R.string.browser_open_browser_button));
        overflowMenuItem.putParcelable("android.support.customtabs.customaction.PENDING_INTENT", pi);
        menuItems.add(overflowMenuItem);

        // Custom Tabs browsers recognise the intent by the presence of the session key, so without
        // a session a null binder is stored under it to keep the intent a Custom Tab rather than a
        // plain VIEW.
        if (!intent.hasExtra("android.support.customtabs.extra.SESSION")) {
            Bundle b = new Bundle();
            b.putBinder("android.support.customtabs.extra.SESSION", (IBinder) null);
            intent.putExtras(b);
        }

        if (menuItems != null) {
            intent.putParcelableArrayListExtra("android.support.customtabs.extra.MENU_ITEMS", menuItems);
        }
        intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);

        // Never null here, since setToolbarColor was called above.
        Integer toolbarColor = builder.build().toolbarColor;
        Bundle b = new Bundle();
        if (toolbarColor != null) {
            b.putInt("android.support.customtabs.extra.TOOLBAR_COLOR", toolbarColor);
        }
        intent.putExtras(b);
        // Whatever Uri.parse yields becomes the intent data; the URL is not checked first.
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        ContextCompat.startActivity(activity, intent, bundle);
    }

    /**
     * Does nothing when given a null context or when nothing was bound. It unbinds through the
     * application context, the same one the bind used, and clears all three fields so a later
     * bindCustomTabsService starts a fresh connection.
     */
    public void unbindCustomTabsService(Context context) {
        if (context == null) {
            return;
        }
        if (mConnection == null) {
            return;
        }

        context.getApplicationContext().unbindService(mConnection);
        mConnection = null;
        mClient = null;
        mCustomTabsSession = null;
    }
}
