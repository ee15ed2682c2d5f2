/*
 * Loads each hard-coded id from R$anim, R$layout, R$id and R$style through the Robolectric
 * application context. It then checks one known property of what comes back, so an id that pointed
 * at the wrong resource would fail here.
 */
package lanvatix.products.quickaction.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The ids that QuickAction hard-codes (R$anim, R$layout, R$id) are the ids of the app's resources. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinnedResourceIdsTest {

    @Test
    public void hardCodedIdsLoadTheirResources() {
        Context ctx = RuntimeEnvironment.getApplication();
        Animation rail = AnimationUtils.loadAnimation(ctx, R$anim.rail);
        // 300 is the duration the rail animation resource declares, so a matching value shows the
        // id loaded that animation and not some other one.
        assertEquals(300, rail.getDuration());
        View popup = LayoutInflater.from(ctx).inflate(R$layout.popup, null);
        assertTrue(popup.findViewById(R$id.tracks) instanceof LinearLayout);
        // The R$style field writes the dots of the style name as underscores, but the entry name
        // reported by the resources keeps the dots, so this match shows the id resolves to that
        // style.
        assertEquals("Animations.PopUpMenu.Center", ctx.getResources().getResourceEntryName(R$style.Animations_PopUpMenu_Center));
    }
}
