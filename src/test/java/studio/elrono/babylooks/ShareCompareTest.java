/*
 * Covers the share buttons of four screens, the privacy page, the token fetch and the similarity
 * tab. Sharing is checked by intent only. The QQ and WeChat packages are registered with the
 * shadow package manager, each click's ACTION_SEND intent is read back, and the picture behind its
 * content Uri is decoded to compare its width. The token and similarity checks run against the
 * face service started by TestSupport, and once against a local HTTP server that answers without a
 * token.
 */
package studio.elrono.babylooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareCompareTest {

    private static void installQqAndWeChat() {
        // Registers bare package records for the two apps, then grants storage write permission.
        for (String name : new String[]{"com.tencent.mobileqq", "com.tencent.mm"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Clicks the QQ, WeChat and Moments buttons and checks each sends a picture this wide to its app. */
    private static void assertShares(Activity activity, int qq, int wechat, int moments, int width)
            throws Exception {
        // FileProvider keeps the roots of the first test's (temporary) directories: forget them.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // ids and targets line up in order: the first button goes to QQ, the second to the WeChat
        // chat screen and the third to Moments.
        int[] ids = {qq, wechat, moments};
        String[] targets = {"com.tencent.mobileqq/.activity.JumpActivity",
                "com.tencent.mm/.ui.tools.ShareImgUI", "com.tencent.mm/.ui.tools.ShareToTimeLineUI"};
        for (int i = 0; i < 3; i++) {
            activity.findViewById(ids[i]).performClick();
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("image/*", sent.getType());
            assertEquals(targets[i], sent.getComponent().flattenToShortString());
            Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
            // The shared Uri is opened through the content resolver, and only the width of the
            // decoded picture is compared.
            try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
                assertEquals(width, BitmapFactory.decodeStream(in).getWidth());
            }
        }
    }

    @Test
    public void recommendsTheAppToQqWeChatAndMomentsOnceTheyAreInstalled() throws Exception {
        SpreadActivity activity = Robolectric.buildActivity(SpreadActivity.class).setup().get();
        int[] ids = {R.id.share_to_qqf, R.id.share_to_mmf, R.id.share_to_mmc};
        String[] toasts = {"请先安装QQ哦", "请先安装微信哦", "请先安装微信哦"};
        for (int i = 0; i < 3; i++) {
            // Toasts are cleared before each click, so the latest toast belongs to that click.
            ShadowToast.reset();
            activity.findViewById(ids[i]).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
        // Without the apps, no share intent is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        installQqAndWeChat();
        // The expected width is that of the ai_share drawable, decoded the same way.
        int width = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ai_share).getWidth();
        // On SpreadActivity, share_to_mmf goes to the WeChat chat and share_to_mmc to Moments.
        // This is the reverse of mmc2 and mmf2 on the screens below.
        assertShares(activity, R.id.share_to_qqf, R.id.share_to_mmf, R.id.share_to_mmc, width);
    }

    @Test
    public void sharesAPictureOfTheLocalLibrary() throws Exception {
        byte[] jpeg = TestSupport.jpeg(TestSupport.picture(Color.WHITE, Color.GREEN));
        ContentValues row = new ContentValues();
        row.put("picture", jpeg);
        row.put("gender", "男");
        row.put("date", "2024-01-01 10:00:00");
        // One row is written straight into the library database. The library activity is then set
        // up so that its list holds the row at position 0.
        new DatabaseHelper(RuntimeEnvironment.getApplication(), "BabyLooksStore.db", null, 2)
                .getWritableDatabase().insert("Face", null, row);
        Robolectric.buildActivity(FaceStoreActivity.class).setup();
        FaceActivity activity = Robolectric.buildActivity(FaceActivity.class,
                new Intent().putExtra("extra_data", 0)).setup().get();
        installQqAndWeChat();
        // The stored picture is expected to arrive 120 pixels wide.
        assertShares(activity, R.id.share_to_qqf2, R.id.share_to_mmc2, R.id.share_to_mmf2, 120);
    }

    @Test
    public void bothDetailScreensShareToWeChatAndMomentsByTheSameButtons() throws Exception {
        TestSupport.signUp();
        // A public face is saved for the signed-up user, and both detail screens open it by its
        // object id.
        AVObject face = TestSupport.saveMergeFace("女", 0, true);
        installQqAndWeChat();
        for (Class<? extends Activity> screen : new Class[]{BabyWallDetailActivity.class,
                BabyOfMineDetailActivity.class}) {
            Activity activity = Robolectric.buildActivity(screen,
                    new Intent().putExtra("extra_data", face.getObjectId())).setup().get();
            TestSupport.idle();
            assertShares(activity, R.id.share_to_qqf2, R.id.share_to_mmc2, R.id.share_to_mmf2, 120);
        }
    }

    @Test
    public void showsThePrivacyText() {
        PrivateActivity activity = Robolectric.buildActivity(PrivateActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole window for views whose text contains the word. Exactly one view must
        // match, and it must also mention the face service and be on screen.
        activity.getWindow().getDecorView().findViewsWithText(found, "百度", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        assertTrue(((TextView) found.get(0)).getText().toString().contains("人脸服务"));
        assertTrue(found.get(0).isShown());
    }

    @Test
    public void fetchesTheAccessTokenAndKeepsItWhenAnAnswerHasNone() throws Exception {
        ApiConfig.accessToken = null;
        TestSupport.startFaceService();
        ApiConfig.fetchAccessToken();
        TestSupport.waitUntil(() -> ApiConfig.accessToken != null);
        String token = ApiConfig.accessToken;
        // Only the token's leading prefix is checked, not its full value.
        assertTrue(token, token.startsWith("24."));

        // Port 0 lets the system pick a free port. The handler answers 200 with an error body that
        // has no token field.
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicBoolean served = new AtomicBoolean();
        bad.createContext("/", exchange -> {
            byte[] body = "{\"error\":\"invalid_client\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            // served is set only after the reply is closed.
            served.set(true);
        });
        bad.start();
        try {
            System.setProperty("babylooks.api.base", "http://127.0.0.1:" + bad.getAddress().getPort());
            ApiConfig.fetchAccessToken();
            TestSupport.waitUntil(served::get);
            // served turns true once the server side is done, but the client may still be reading
            // the reply. The pause gives it time before the token is checked as unchanged.
            Thread.sleep(500);
            assertEquals(token, ApiConfig.accessToken);
        } finally {
            bad.stop(0);
            // The face service is started again for the tests that follow.
            TestSupport.startFaceService();
        }
    }

    private static void pick(MainActivity activity, int button, File file) {
        activity.compareFragment.getView().findViewById(button).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("image/*", gallery.getType());
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static String compare(MainActivity activity) throws Exception {
        View view = activity.compareFragment.getView();
        View button = view.findViewById(R.id.button_compare);
        button.performClick();
        // The compare button is disabled while the request runs, so once it is enabled again the
        // result text is final.
        TestSupport.waitUntil(button::isEnabled);
        return ((TextView) view.findViewById(R.id.text_result)).getText().toString();
    }

    @Test
    public void comparesTwoFacesOnTheSimilarityTab() throws Exception {
        ApiConfig.accessToken = null;
        TestSupport.startFaceService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab 1 is the similarity tab, and the token is fetched before any comparison.
        activity.bottomBar.selectTab(1);
        TestSupport.idle();
        TestSupport.waitUntil(() -> ApiConfig.accessToken != null);
        File first = TestSupport.pictureFile("first", Color.WHITE, Color.RED);
        File second = TestSupport.pictureFile("second", Color.BLACK, Color.YELLOW);

        pick(activity, R.id.button_first, first);
        // With only the first picture chosen, comparing is refused with a toast.
        activity.compareFragment.getView().findViewById(R.id.button_compare).performClick();
        assertEquals("请先把两张照片都选好哦", ShadowToast.getTextOfLatestToast());

        pick(activity, R.id.button_second, second);
        String text = compare(activity);
        // Two different pictures give one or two digits, a point and one decimal, so a value from
        // 0.0 to 99.9 percent.
        assertTrue(text, text.matches("相似度：\\d{1,2}\\.\\d%"));

        pick(activity, R.id.button_second, first);
        // The same file on both sides scores exactly 100.0%.
        assertEquals("相似度：100.0%", compare(activity));
    }
}
