package com.zenratia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.zenratia.util.ProfileImageUtil;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings written the way the config screens write them, and read back by TPConfig.load. */
@RunWith(RobolectricTestRunner.class)
public class TPConfigTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void resetStaticConfig() {
        // TPConfig is static: leave the defaults of empty preferences behind for the next test
        TPConfig.getSharedPreferences(ctx).edit().clear().commit();
        TPConfig.load(ctx);
    }

    /** The mute screen and the toolbar screen change the fields, then save() and load() as they do. */
    @Test
    public void savedListsAndTapMenuAreReadBackByLoad() {
        TPConfig.load(ctx);
        // an empty stored list is no list entry at all ("".split(",") would give one)
        assertTrue(TPConfig.muteUsers.isEmpty());
        assertTrue(TPConfig.muteWords.isEmpty());

        TPConfig.muteUsers.add("@alice");
        TPConfig.muteUsersSet.add("@alice");
        TPConfig.muteUsers.add("@bob@example.com");
        TPConfig.muteUsersSet.add("@bob@example.com");
        TPConfig.muteWords.add("spoiler");
        TPConfig.tapMenuButtonFunctions[5] = TPConfig.BTN_SHOW_IMAGE_ONLY;
        TPConfig.tapMenuButtonTwiccaPluginPackageNames[5] = "com.example.plugin";
        TPConfig.fontSizeList = 120;
        TPConfig.save(ctx);

        // what is in memory is dropped; only the preferences remain
        TPConfig.muteUsers.clear();
        TPConfig.muteUsersSet.clear();
        TPConfig.muteWords.clear();
        TPConfig.initTapMenuButton();
        TPConfig.fontSizeList = 100;
        TPConfig.load(ctx);

        assertEquals(Arrays.asList("@alice", "@bob@example.com"), TPConfig.muteUsers);
        assertTrue(TPConfig.muteUsersSet.contains("@bob@example.com"));
        assertEquals(Arrays.asList("spoiler"), TPConfig.muteWords);
        assertTrue(TPConfig.muteClients.isEmpty());
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, TPConfig.BTN_SHOW_IMAGE_ONLY, 0}, TPConfig.tapMenuButtonFunctions);
        assertEquals("com.example.plugin", TPConfig.tapMenuButtonTwiccaPluginPackageNames[5]);
        assertNull(TPConfig.tapMenuButtonTwiccaPluginPackageNames[0]);
        assertEquals(6, TPConfig.TapMenuUtil.getAssignedCount());
        assertEquals(120, TPConfig.fontSizeList);
    }

    /** Values as the preference rows store them (ListPreference strings), the values load derives, and bad input. */
    @Test
    public void loadDerivesValuesAndFallsBackOnBadInput() {
        TPConfig.getSharedPreferences(ctx).edit()
                .putString("ThumbSize", "3060")           // "60 (HighQuality)"
                .putString("EmojiSize", "Device")
                .putString("Theme", "Sakura")
                .putString("PhotoSize", "30")
                .putString("TabReloadIntervalSec2", "abc")
                .putString("TapMenuButtonFunctionsJson", "[{\"func\":7},")
                .commit();
        TPConfig.load(ctx);

        assertEquals(ProfileImageUtil.ThumbnailQuality.ORIGINAL, TPConfig.thumbnailQuality);
        assertEquals(60, TPConfig.thumbnailSizeDip);
        assertFalse(TPConfig.showTwitterEmoji);
        assertEquals(200, TPConfig.theme);
        assertEquals(Color.argb(0xFF, 0x20, 0x20, 0x20), TPConfig.funcColorTwiccaDebug);   // light theme
        assertEquals(30, TPConfig.photoSizePercent);
        assertEquals(180, TPConfig.tabAutoReloadIntervalSec);                          // not a number: default
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 0, 0}, TPConfig.tapMenuButtonFunctions); // broken JSON: defaults

        TPConfig.getSharedPreferences(ctx).edit()
                .putString("ThumbSize", "2036")           // "36 (HighQuality)"
                .putString("EmojiSize", "Large")
                .putString("Theme", "Black")
                .commit();
        TPConfig.load(ctx);
        assertEquals(ProfileImageUtil.ThumbnailQuality.BIGGER, TPConfig.thumbnailQuality);
        assertEquals(36, TPConfig.thumbnailSizeDip);
        assertTrue(TPConfig.showTwitterEmoji);
        assertEquals(Color.argb(0xFF, 0xA0, 0xA0, 0xA0), TPConfig.funcColorTwiccaDebug);   // dark theme

        TPConfig.getSharedPreferences(ctx).edit().putString("ThumbSize", "24").commit();
        TPConfig.load(ctx);
        assertEquals(ProfileImageUtil.ThumbnailQuality.NORMAL, TPConfig.thumbnailQuality);
        assertEquals(24, TPConfig.thumbnailSizeDip);
    }
}
