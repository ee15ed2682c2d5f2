/*
 * Robolectric tests that upload one or two PNG pictures to a local Mastodon-style server, post a
 * toot with them, and open the main screen logged in as that account. They then tap the first
 * picture in the home pane and build the viewer from the intent the tap started. The call helper
 * sends an authenticated POST and parses the JSON reply. The png helper makes blank images of a
 * chosen size, so the sizes the viewer shows can be checked against what was uploaded.
 */
package com.zenratia.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenratia.AppTestSupport;
import com.zenratia.R;
import com.zenratia.ZenraTia;
import com.zenratia.domain.PaneType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import jp.quasatro.ui.MyImageView;
import mastodon.standin.StandInServer;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Image viewer (job S12): a toot's picture tapped in the home timeline opens the viewer, which loads it from the server. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerActivityTest {

    /**
     * A new server is started for each test in setUp and stopped in tearDown, so accounts and
     * toots never carry over from one test to the next.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        AppTestSupport.newProcess();
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        // Runs after every test, including a failed one, so the server is stopped each time.
        server.stop();
    }

    /**
     * Sends a POST to the server base URL plus the path, with a bearer token the server issues for
     * the user, and returns the reply body as a JSON object; a reply that is not a JSON object
     * makes getAsJsonObject throw.
     */
    private JsonObject call(String user, String path, RequestBody body) throws Exception {
        final Request request = new Request.Builder().url(server.baseUrl() + path)
                .header("Authorization", "Bearer " + server.tokenFor(user)).post(body).build();
        // The try-with-resources closes the response once its body has been read.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    /**
     * Encodes a blank RGB image of the given size as PNG bytes; only the size matters to the
     * tests, e.g. png(40, 30) is expected back as a 40 by 30 drawable in the viewer.
     */
    private static byte[] png(int width, int height) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void tappingATootsPictureOpensTheViewerWhichLoadsTheImage() throws Exception {
        server.createAccount("alice", "pw");
        // Uploads the image as the multipart field "file"; the reply's url and id are used below.
        final JsonObject media = call("alice", "/api/v1/media", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "a.png", RequestBody.create(MediaType.get("image/png"), png(40, 30))).build());
        // Kept so the viewer intent can be checked to carry exactly this URL.
        final String url = media.get("url").getAsString();
        // media_ids[] attaches the upload to the new toot.
        call("alice", "/api/v1/statuses", new FormBody.Builder()
                .add("status", "a toot with a picture").add("media_ids[]", media.get("id").getAsString()).build());

        final ZenraTia main = Robolectric.buildActivity(ZenraTia.class, AppTestSupport.login(server, "alice", "pw")).setup().get();
        // The timeline loads asynchronously, so the test waits until the toot text is on screen
        // before it looks for the picture.
        AppTestSupport.idleUntil(() -> AppTestSupport.texts(main.getWindow().getDecorView()).contains("a toot with a picture"));
        // The picture is looked up in the current pager page, which must be the home pane for the
        // toot to be there.
        assertEquals(PaneType.HOME, main.getCurrentPaneInfo().type);

        // ホームのトゥートの画像をタップ
        final View home = main.getPagerAdapter().getRegisteredFragment(main.getViewPager().getCurrentItem()).getView();
        // photo_image1 is the first picture slot of a toot row.
        final View picture = home.findViewById(R.id.photo_image1);
        assertNotNull(picture);
        picture.performClick();
        // Runs the work the click posted to the main looper, so the viewer start has happened
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer receives the picture URLs in the URLS extra; one picture gives a one-element
        // array.
        assertArrayEquals(new String[]{url}, viewer.getStringArrayExtra("URLS"));

        // ビューアはサーバから画像を読み込んで表示する
        final ImageViewerActivity activity = Robolectric.buildActivity(ImageViewerActivity.class, viewer).setup().get();
        final MyImageView image = activity.findViewById(R.id.myImageView);
        // The image loads from the server in the background, so the test waits until the view is
        // visible and has a drawable.
        AppTestSupport.idleUntil(() -> image.getVisibility() == View.VISIBLE && image.getDrawable() != null);
        final Drawable d = image.getDrawable();
        // An intrinsic size of 40 by 30, as uploaded, shows that the drawable is the loaded
        // picture.
        assertEquals(40, d.getIntrinsicWidth());
        assertEquals(30, d.getIntrinsicHeight());
        // The progress bar is hidden once loading is over.
        assertEquals(View.GONE, activity.findViewById(R.id.waitBar).getVisibility());
    }

    /**
     * Two pictures of different shapes, 40x30 and 64x20, are posted in one toot.
     */
    @Test
    public void theViewerShowsEachPictureAtItsShape() throws Exception {
        server.createAccount("alice", "pw");
        final FormBody.Builder toot = new FormBody.Builder().add("status", "two pictures");
        // Each PNG is uploaded in turn and its id is added to the toot form, so the attachment
        // order follows this array.
        for (byte[] png : new byte[][]{png(40, 30), png(64, 20)}) {
            toot.add("media_ids[]", call("alice", "/api/v1/media", new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", "a.png", RequestBody.create(MediaType.get("image/png"), png)).build()).get("id").getAsString());
        }
        call("alice", "/api/v1/statuses", toot.build());

        final ZenraTia main = Robolectric.buildActivity(ZenraTia.class, AppTestSupport.login(server, "alice", "pw")).setup().get();
        AppTestSupport.idleUntil(() -> AppTestSupport.texts(main.getWindow().getDecorView()).contains("two pictures"));
        // Tapping the first picture opens the viewer on a toot with two pictures.
        main.getPagerAdapter().getRegisteredFragment(main.getViewPager().getCurrentItem()).getView()
                .findViewById(R.id.photo_image1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ImageViewerActivity activity = Robolectric.buildActivity(ImageViewerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // 2枚とも画像の縦横比の枠に収まって表示される (40x30, 64x20)
        final ViewGroup pager = activity.findViewById(R.id.pager);
        // Waits until the pager has a page for each picture and both pages have hidden their
        // progress bars.
        AppTestSupport.idleUntil(() -> pager.getChildCount() == 2
                && pager.getChildAt(0).findViewById(R.id.waitBar).getVisibility() == View.GONE
                && pager.getChildAt(1).findViewById(R.id.waitBar).getVisibility() == View.GONE);
        // A further idle lets layout work posted after the load run before view sizes are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 2; i++) {
            final MyImageView image = pager.getChildAt(i).findViewById(R.id.myImageView);
            final Drawable d = image.getDrawable();
            // The view height must match the picture's aspect ratio with integer division, e.g. a
            // 320-wide view gives 320*30/40 = 240 for 40x30 and 320*20/64 = 100 for 64x20.
            assertEquals(image.getWidth() * d.getIntrinsicHeight() / d.getIntrinsicWidth(), image.getHeight());
            final RectF shown = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            // Maps the picture's bounds through the image matrix into view coordinates, giving the
            // area where it is drawn.
            image.getImageMatrix().mapRect(shown);
            // The drawn area must not be empty and must lie inside the view vertically; the
            // failure message shows the rectangle.
            assertTrue(shown.toString(), shown.width() > 0 && shown.top >= 0 && shown.bottom <= image.getHeight());
        }
    }
}
