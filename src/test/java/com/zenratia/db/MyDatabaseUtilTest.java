package com.zenratia.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.miderix.mastodon4j.api.entity.Status;
import com.zenratia.AppBase;
import com.zenratia.AppTestSupport;
import com.zenratia.realm.RawDataUtil;
import com.zenratia.ui.fragments.task.MastodonLoadTaskUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A page of statuses saved the way the timeline's load task saves it (tab_record, raw_data, user_info,
 * account_tab_info), and read back the way DBLoadTask and the screen-name completion read it.
 */
@RunWith(RobolectricTestRunner.class)
public class MyDatabaseUtilTest {

    private static final long ACCOUNT_ID = 900L;

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void freshDatabases() {
        // the helpers are process-wide singletons; each test has its own application and files
        MyDatabaseUtil.DatabaseHelper.sSingleton = null;
        MyRawDataSQLite.RawDataDatabaseHelper.sSingleton = null;
    }

    private static String statusJson(long id, long accountId, String acct, String name, String reblogOf) {
        return "{\"id\":" + id + ",\"content\":\"<p>toot " + id + "</p>\","
                + "\"account\":{\"id\":" + accountId + ",\"username\":\"" + acct + "\",\"acct\":\"" + acct + "\","
                + "\"display_name\":\"" + name + "\",\"avatar\":\"http://127.0.0.1/" + acct + ".png\"}"
                + (reblogOf == null ? "" : ",\"reblog\":" + reblogOf) + "}";
    }

    /** What MastodonLoadTask hands over: the parsed statuses and their JSON bodies, in the same order. */
    private void savePage(List<String> jsons, int expectedUsers) {
        final ArrayList<Status> statuses = new ArrayList<>();
        for (String json : jsons) {
            statuses.add(AppBase.sGson.fromJson(json, Status.class));
        }
        MastodonLoadTaskUtil.saveToDatabase(ctx, "timeline", statuses, new ArrayList<>(jsons), ACCOUNT_ID, "timeline.json");
        AppTestSupport.idleUntil(() -> MyDatabaseUtil.getUserInfoList(ctx, "", 50).size() == expectedUsers);
    }

    @Test
    public void savedPageIsReadBackAsTheTimelineLoadsIt() {
        // 15 statuses, newest first as the API returns them; 102 is bob's boost of carol's status 50
        final ArrayList<String> page = new ArrayList<>();
        for (long id = 115; id >= 101; id--) {
            if (id == 102) {
                page.add(statusJson(102, 2, "bob", "Bob", statusJson(50, 3, "carol", "Carol Smith", null)));
            } else {
                page.add(statusJson(id, 1, "alice", "Alice", null));
            }
        }
        savePage(page, 3);

        // the tab the task created is the one the fragment finds for the same account and tab key
        final SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(ctx);
        final long tabId = MyDatabaseUtil.getTabIdOrCreate(ctx, ACCOUNT_ID, "timeline");
        assertEquals(tabId, MyDatabaseUtil.getTabId(db, ACCOUNT_ID, "timeline"));
        assertEquals(-1L, MyDatabaseUtil.getTabId(db, ACCOUNT_ID + 1, "timeline"));

        // DBLoadTask: unread id, records newest first, start 10 before the unread one, raw JSON of those
        assertEquals(-1L, MyDatabaseUtil.getUnreadDataId(ctx, tabId));
        assertTrue(MyDatabaseUtil.setAccountTabUnreadDataId(ctx, tabId, 103L));
        assertEquals(103L, MyDatabaseUtil.getUnreadDataId(ctx, tabId));

        final List<TabRecord> records = MyDatabaseUtil.getTabRecordList(ctx, tabId, "timeline", 100);
        assertEquals(15, records.size());
        assertEquals(115L, records.get(0).did);
        assertEquals(101L, records.get(14).did);
        assertEquals(2, MyDatabaseUtil.getTabRecordList(ctx, tabId, "timeline", 2).size());
        assertEquals(2, DBLoadTaskUtil.getLoadStartIndex(records, records.size(), 103L));  // index 12 - 10
        assertEquals(0, DBLoadTaskUtil.getLoadStartIndex(records, records.size(), 999L));  // not in the tab
        assertEquals(0, DBLoadTaskUtil.getLoadStartIndex(records, records.size(), -1L));

        final ArrayList<Long> dids = RawDataUtil.getDidOfFirstNItem(records, 2);
        assertEquals(13, dids.size());
        final HashMap<Long, Status> map = new HashMap<>();
        assertEquals(13, MyRawDataSQLite.loadRawDataToMap(ctx, 0, dids, map));
        assertEquals("<p>toot 113</p>", map.get(113L).getContent());
        assertEquals("carol", map.get(102L).getReblog().getAccount().getAcct());
        assertTrue(MyDatabaseUtil.isAlreadyReadStatus(ctx, 105L));
        assertFalse(MyDatabaseUtil.isAlreadyReadStatus(ctx, 999L));

        // the next page overlaps the first: no row twice, the new author is added
        savePage(Arrays.asList(statusJson(116, 4, "dave", "Dave", null), page.get(0)), 4);
        assertEquals(16, MyDatabaseUtil.getTabRecordList(ctx, tabId, "timeline", 100).size());
        // the unique key refuses a second row for the same status in a tab
        assertNull(MyDatabaseUtil.addTabRecord(db, tabId, 0, 116L, -1L, null));

        // screen-name completion: screen name prefix first, then the middle, then the display name; no one twice
        final ArrayList<UserInfo> users = MyDatabaseUtil.getUserInfoList(ctx, "a", 50);
        final ArrayList<String> names = new ArrayList<>();
        for (UserInfo user : users) {
            names.add(user.screenName);
        }
        assertEquals(Arrays.asList("alice", "dave", "carol"), names);   // the middle matches newest first
        final ArrayList<UserInfo> bySmith = MyDatabaseUtil.getUserInfoList(ctx, "Smi", 50);
        assertEquals(1, bySmith.size());
        assertEquals("Carol Smith", bySmith.get(0).name);
        assertEquals("http://127.0.0.1/carol.png", bySmith.get(0).profileUrl);

        // a status deleted from the tab is no longer in it
        assertTrue(MyDatabaseUtil.deleteTabRecord(db, tabId, 0, 116L));
        assertFalse(MyDatabaseUtil.hasTabRecord(db, tabId, 0, 116L));
        assertTrue(MyDatabaseUtil.hasTabRecord(db, tabId, 0, 115L));
    }
}
