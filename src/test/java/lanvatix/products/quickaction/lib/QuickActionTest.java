/*
 * Drives QuickAction under Robolectric the way the main screen does: a Button in a real Activity
 * is the anchor, and two items are added through TPUtil.addQuickActionItem, one with a
 * ColorDrawable icon and one with none. After setMode(2) and show(), the test reads the rows
 * QuickAction put into tracksContainer, checks each row's title, icon and divider visibility, then
 * clicks the second row.
 */
package lanvatix.products.quickaction.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenratia.util.TPUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The options popup as the main screen builds it: items added with TPUtil.addQuickActionItem, then show(). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QuickActionTest {

    @Test
    public void showLaysOutOneRowPerItemAndARowClickCallsItsListener() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Button anchor = new Button(activity);
        activity.setContentView(anchor);

        final QuickAction qa = new QuickAction(anchor);
        final List<String> clicked = new ArrayList<>();
        TPUtil.addQuickActionItem(qa, "Accounts", new ColorDrawable(Color.RED), v -> clicked.add("Accounts"));
        TPUtil.addQuickActionItem(qa, "Settings", null, v -> {
            // The Settings listener dismisses the popup itself, and the later isShowing check
            // expecting false relies on this call.
            qa.popupWindow.dismiss();
            clicked.add("Settings");
        });
        qa.setMode(2);
        qa.show();

        assertTrue(qa.popupWindow.isShowing());
        assertEquals(2, qa.tracksContainer.getChildCount());
        final View first = qa.tracksContainer.getChildAt(0);
        final View second = qa.tracksContainer.getChildAt(1);
        assertEquals("Accounts", ((TextView) first.findViewById(R$id.title)).getText().toString());
        assertEquals("Settings", ((TextView) second.findViewById(R$id.title)).getText().toString());
        // the icon row is hidden where the item has none; only the first row hides its divider
        assertEquals(View.VISIBLE, first.findViewById(R$id.icon).getVisibility());
        assertEquals(View.GONE, second.findViewById(R$id.icon).getVisibility());
        assertEquals(View.GONE, first.findViewById(R$id.my_list_divider).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R$id.my_list_divider).getVisibility());

        // performClick returns true only when the row has a click listener, so this also shows the
        // item's listener was attached to its row view.
        assertTrue(second.performClick());
        // A list holding only Settings shows the click reached the second row's listener and did
        // not also run the first row's.
        assertEquals(List.of("Settings"), clicked);
        assertFalse(qa.popupWindow.isShowing());
    }
}
