package com.zenratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zenratia.domain.PaneType;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home pane list as the main screen and the page config screen save and load it (JSON in the preferences). */
@RunWith(RobolectricTestRunner.class)
public class PaneInfoFactoryTest {

    @Test
    public void defaultsAndAnAccountsListSavedAndLoadedBack() {
        final ArrayList<PaneInfo> list = new ArrayList<>();
        list.add(new PaneInfo(PaneType.CONVERSATION));
        assertSame(list, PaneInfoFactory.getDefaultHome(list));
        assertEquals(8, list.size());                       // the old content is replaced
        assertEquals(PaneType.FAVORITE, list.get(0).type);
        assertEquals(PaneType.HOME, list.get(4).type);
        assertTrue(list.get(4).isDefaultAccountTimeline());

        // the list the page config screen saves for an account
        final ArrayList<PaneInfo> saved = new ArrayList<>();
        final PaneInfo home = new PaneInfo(PaneType.HOME);
        home.setAccountId(42L);
        home.setStartupPane(true);
        saved.add(home);
        final PaneInfo search = new PaneInfo(PaneType.SEARCH);
        search.setParam("SEARCH_NAME", "#cats, \"dogs\"");
        saved.add(search);
        final PaneInfo user = new PaneInfo(PaneType.USER_STATUSES);
        user.setParam("SCREEN_NAME", "bob");
        saved.add(user);
        saved.add(new PaneInfo(PaneType.NOTIFICATION));

        final ArrayList<PaneInfo> loaded = new ArrayList<>();
        loaded.add(new PaneInfo(PaneType.FAVORITE));
        PaneInfoFactory.loadFromJson(loaded, PaneInfoFactory.makeJsonText(saved));

        assertEquals(saved.size(), loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            assertTrue("pane " + i, saved.get(i).equals(loaded.get(i)));
        }
        assertEquals(42L, loaded.get(0).getAccountId());
        assertFalse(loaded.get(0).isDefaultAccountTimeline());
        assertTrue(loaded.get(0).isStartupPane());
        assertEquals("#cats, \"dogs\"", loaded.get(1).getParam("SEARCH_NAME"));
        assertEquals("user_bob.json", loaded.get(2).getCacheFilename());
        assertEquals("mytweet_bob", loaded.get(2).getTabKey());
        assertNull(loaded.get(3).paramMap);
        // a different param is a different pane
        assertFalse(saved.get(2).equals(PaneInfo.fromJson("{\"type\":\"USER_STATUSES\",\"param\":{\"SCREEN_NAME\":\"carol\"}}")));
    }

    @Test
    public void corruptJsonFallsBackAsTheCodeDoes() {
        final ArrayList<PaneInfo> list = new ArrayList<>();
        PaneInfoFactory.getDefaultHome(list);

        // not an array at all: an empty list, not the defaults
        PaneInfoFactory.loadFromJson(list, "{broken");
        assertTrue(list.isEmpty());

        // a broken element and an unknown type each give a HOME pane; the unknown one keeps its params
        PaneInfoFactory.loadFromJson(list, "[\"{oops\", \"{\\\"type\\\":\\\"NO_SUCH\\\",\\\"param\\\":{\\\"account_id\\\":\\\"7\\\"}}\", "
                + "\"{\\\"type\\\":\\\"LOCAL_TIMELINE\\\"}\"]");
        assertEquals(3, list.size());
        assertEquals(PaneType.HOME, list.get(0).type);
        assertNull(list.get(0).paramMap);
        assertEquals(PaneType.HOME, list.get(1).type);
        assertEquals(7L, list.get(1).getAccountId());
        assertEquals(PaneType.LOCAL_TIMELINE, list.get(2).type);

        // settings older than revision 375 gain one search pane, once
        PaneInfoFactory.migrateByRevision(300, list);
        PaneInfoFactory.migrateByRevision(300, list);
        assertEquals(4, list.size());
        assertEquals(PaneType.SEARCH, list.get(3).type);
        list.remove(3);
        PaneInfoFactory.migrateByRevision(375, list);
        assertEquals(3, list.size());
    }
}
