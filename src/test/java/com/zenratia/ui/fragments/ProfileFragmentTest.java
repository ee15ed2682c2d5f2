/*
 * Opens bob's user page in ZenraTia with the profile first, and checks the ProfileFragment: shown
 * fields and counts, the cache file, what each count opens, the follow button round trip, and
 * editing alice's own profile through ProfileEditActivity. setUp seeds bob's fields by reflection
 * and builds follows that give bob 2 follows and 2 followers. It also posts three toots, logs
 * alice in, and waits until both the account and the relationship are loaded. Every test therefore
 * starts from a fully loaded profile. advance moves the main looper's clock for steps that only
 * run after a delay.
 */
package com.zenratia.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.zenratia.AppTestSupport;
import com.zenratia.R;
import com.zenratia.ZenraTia;
import com.zenratia.ZenraTiaBase;
import com.zenratia.domain.PaneType;
import com.zenratia.ui.ProfileEditActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import mastodon.standin.StandInServer;
import mastodon.standin.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The PROFILE pane: account loaded by ProfileLoadTask, relationship by RelationshipLoadTask, follow button. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    private StandInServer server;
    private long bobId;
    /**
     * Kept so a test can change alice's note before her profile is edited.
     */
    private Store.Account alice;
    /**
     * The login intent, used to build alice's home activity in the edit test.
     */
    private Intent main;
    private ZenraTia activity;
    private ProfileFragment profile;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.noCustomTabsBrowser();
        server = StandInServer.start();
        // The shown createAccount calls take only a name and password, so bob's display name and
        // note are set on the Store.Account afterwards.
        alice = server.createAccount("alice", "pw");
        final Store.Account bob = server.createAccount("bob", "pw");
        bobId = bob.id;
        // seed bob's name and note
        set(bob, "displayName", "Bob Builder");
        set(bob, "note", "I build things");
        server.createAccount("carol", "pw");
        server.createAccount("dave", "pw");
        // bob follows carol and alice, so his follows count is 2. carol and dave follow bob, so
        // his followers count is 2. Because bob follows alice, his page tells her "Follows you".
        server.follow("bob", "carol");
        server.follow("carol", "bob");
        server.follow("dave", "bob");
        server.follow("bob", "alice");
        // Three toots give the toots count of "3".
        for (int i = 0; i < 3; i++) {
            server.postStatus("bob", "toot " + i, null);
        }
        main = AppTestSupport.login(server, "alice", "pw");

        // a user's page as the app opens it (TimelineFragment.__showAccountTimeline), profile first
        final Intent intent = ZenraTiaBase.createIntent(RuntimeEnvironment.getApplication(), 1, -1L)
                .putExtra("SHOW_PROFILE", true)
                .putExtra("TARGET_ACCOUNT_ID", bobId)
                .putExtra("TARGET_DATA", "bob");
        activity = Robolectric.buildActivity(ZenraTia.class, intent).setup().get();
        // With SHOW_PROFILE true, the current fragment is the profile.
        profile = activity.getCurrentFragmentAs(ProfileFragment.class);
        // no cache file yet: the reload starts 100 ms after the cache miss
        AppTestSupport.idleUntil(() -> profile.mCurrentTask != null || profile.mLoadedAccount != null || advance());
        // The follow button is checked too, since the relationship may arrive before the button is
        // made visible.
        AppTestSupport.idleUntil(() -> profile.mRelationship != null
                && profile.getView().findViewById(R.id.follow_button).getVisibility() == View.VISIBLE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static boolean advance() {
        // 200 ms is more than the 100 ms reload delay. Returning false lets callers put it last in
        // an || condition, so it only runs when the real condition fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return false;
    }

    private static void set(Object account, String field, String value) throws Exception {
        // Reflection on a private field, by name, on whatever object is passed in.
        final Field f = account.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(account, value);
    }

    @Test
    public void showsTheAccountAndCachesIt() {
        final List<String> texts = AppTestSupport.texts(profile.getView());
        // Texts are compared with no-break spaces turned into spaces.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.replace('\u00a0', ' ').contains("Bob Builder")));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.replace('\u00a0', ' ').contains("@bob")));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.replace('\u00a0', ' ').contains("I build things")));
        // The counts from setUp: 3 toots, 2 follows, 2 followers.
        assertEquals("3", text(R.id.tweet_count_text));
        assertEquals("2", text(R.id.following_count_text));
        assertEquals("2", text(R.id.follower_count_text));
        // The cache file is named after bob's id, for example profile_2.json if the id were 2. Its
        // existence shows the load wrote it.
        final java.io.File cache = profile.getTabAccountCacheFile("profile_" + bobId + ".json");
        assertTrue(cache.exists());
    }

    @Test
    public void aFollowerShowsFollowsYouAndTheCountsTheirCaptions() {
        final List<String> texts = AppTestSupport.texts(profile.getView());
        // "Follows you" appears because bob follows alice; the other three are the captions under
        // the counts.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Follows you", "Toots", "Follows", "Followers")));
    }

    @Test
    public void eachCountOpensItsOwnList() {
        profile.getView().findViewById(R.id.following_count_linear_layout).performClick();
        final Intent follows = shadowOf(activity).getNextStartedActivity();
        // Follows opens type 3 and followers type 4, each targeting bob by id.
        // getNextStartedActivity takes each started intent off the queue.
        assertEquals(3, follows.getIntExtra(ZenraTiaBase.EXTRA_ZENRATIA_TYPE, -1));
        assertEquals(bobId, follows.getLongExtra("TARGET_ACCOUNT_ID", -1L));

        profile.getView().findViewById(R.id.follower_count_linear_layout).performClick();
        final Intent followers = shadowOf(activity).getNextStartedActivity();
        assertEquals(4, followers.getIntExtra(ZenraTiaBase.EXTRA_ZENRATIA_TYPE, -1));
        assertEquals(bobId, followers.getLongExtra("TARGET_ACCOUNT_ID", -1L));

        // toots: the user's toots pane next to the profile
        profile.getView().findViewById(R.id.tweet_count_linear_layout).performClick();
        // The toots count switches the pager to index 1 in the same activity. Both earlier intents
        // were already taken, so null shows nothing new was started.
        AppTestSupport.idleUntil(() -> activity.getCurrentFragmentIndex() == 1 || advance());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void followButtonFollowsAndUnfollows() throws Exception {
        final Button button = profile.getView().findViewById(R.id.follow_button);
        // "Follow" because alice does not yet follow bob.
        assertEquals("Follow", button.getText().toString());

        button.performClick();
        // Each click asks for confirmation first; the request is only sent after the positive
        // button.
        confirm();
        AppTestSupport.idleUntil(() -> "Following".contentEquals(button.getText()));
        // Checks the server's relationship, not just the button label.
        assertTrue(followingOnServer());

        button.performClick();
        confirm();
        AppTestSupport.idleUntil(() -> "Follow".contentEquals(button.getText()));
        assertEquals(false, followingOnServer());
    }

    @Test
    public void ownProfileEditSendsNameBioAndIconAndTheProfileReloads() throws Exception {
        set(alice, "note", "hello from alice");
        // A 32×32 PNG written to the cache dir serves as the icon handed back to the picker.
        final File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "icon.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // ホームの「プロフィール」タブ（自分）の編集ボタン
        final ZenraTia home = Robolectric.buildActivity(ZenraTia.class, main).setup().get();
        // Finds the first PROFILE pane in alice's home list, which is her own profile.
        int index = 0;
        while (home.mPaneInfoList.get(index).type != PaneType.PROFILE) {
            index++;
        }
        home.getViewPager().setCurrentItem(index, false);
        final int profileIndex = index;
        // && binds tighter than ||, so each poll that lacks a registered fragment or a visible
        // edit button moves the clock 200 ms.
        AppTestSupport.idleUntil(() -> home.getPagerAdapter().getRegisteredFragment(profileIndex) != null
                && home.getPagerAdapter().getRegisteredFragment(profileIndex).getView().findViewById(R.id.profile_edit_button).getVisibility() == View.VISIBLE
                || advance());
        final ProfileFragment own = (ProfileFragment) home.getPagerAdapter().getRegisteredFragment(profileIndex);
        own.getView().findViewById(R.id.profile_edit_button).performClick();
        // The edit intent is captured here and reused later to deliver the result back to home.
        final Intent editIntent = shadowOf(home).getNextStartedActivityForResult().intent;

        // 今の名前と自己紹介が入っていて、書き換えてアイコンを選んで保存する
        final ProfileEditActivity edit = Robolectric.buildActivity(ProfileEditActivity.class, editIntent).setup().get();
        // The fields start with the current name and the note set at the start of this test.
        assertEquals("alice", ((EditText) edit.findViewById(R.id.name_edit)).getText().toString());
        assertEquals("hello from alice", ((EditText) edit.findViewById(R.id.description_edit)).getText().toString());
        // the header area and the icon (the only way to pick a new one) show, with placeholder art until one is picked
        assertNotNull(((ImageView) edit.findViewById(R.id.banner_image_view)).getDrawable());
        assertNotNull(((ImageView) edit.findViewById(R.id.usericon_image_view)).getDrawable());
        ((EditText) edit.findViewById(R.id.name_edit)).setText("Alice Liddell");
        ((EditText) edit.findViewById(R.id.description_edit)).setText("down the rabbit hole");
        // Tapping the icon starts a picker for a result; the test answers it with the PNG's file
        // URI.
        edit.findViewById(R.id.usericon_image_view).performClick();
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png)));
        edit.findViewById(R.id.save).performClick();
        // Saving sends the edits and finishes the activity with RESULT_OK.
        AppTestSupport.idleUntil(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // プロフィールは再読込でサーバの新しい名前・自己紹介・アイコンを表示する
        shadowOf(home).receiveResult(editIntent, Activity.RESULT_OK, null);
        // Handing RESULT_OK back to home makes the own profile reload; the wait ends when the new
        // name and bio are shown.
        AppTestSupport.idleUntil(() -> AppTestSupport.texts(own.getView()).containsAll(Arrays.asList("Alice Liddell", "down the rabbit hole")));
        // The avatar URL now points under /media/ on the server, showing the picked icon was
        // uploaded. The URL is the failure message.
        assertTrue(own.mLoadedAccount.getAvatar(), own.mLoadedAccount.getAvatar().contains("/media/"));
    }

    private String text(int id) {
        // The text of a TextView under the profile pane.
        return ((android.widget.TextView) profile.getView().findViewById(id)).getText().toString();
    }

    private static void confirm() {
        // MyAlertDialog shows a framework or an AppCompat dialog, as MyAlertDialog.useFrameworkDialog says
        final android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Either dialog type is confirmed through its positive button.
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    private boolean followingOnServer() throws Exception {
        // Asks the server, as alice, for her relationship to bob and reads "following" from the
        // first entry.
        return AppTestSupport.apiGet(server, "alice", "/api/v1/accounts/relationships?id[]=" + bobId).getAsJsonArray()
                .get(0).getAsJsonObject().get("following").getAsBoolean();
    }
}
