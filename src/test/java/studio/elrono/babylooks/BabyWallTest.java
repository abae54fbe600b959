/*
 * Robolectric tests of the public photo wall and its related screens: ordering and paging of
 * BabyWallFragment, paging of the cloud album, liking, comments, reports and an owner's page.
 * Helpers query stored rows, pull one column out of them, open activities and follow the intent an
 * activity started last, and most of them wait with TestSupport.idle. scrollToEnd, drag and pull
 * fire their touch events or the refresh listener without waiting for the load they start, so a
 * test can act while a page query is still pending. Wall tests begin with clearWall, so that
 * public rows left by other tests do not appear.
 */
package studio.elrono.babylooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BabyWallTest {

    /** Rows of a class the test can see (with key equal to value, when key is given). */
    private static List<AVObject> find(String cls, String key, Object value) {
        // A limit of 1000 lets one call return all the rows these tests look for, which at most is
        // 45 faces plus whatever other tests left.
        AVQuery<AVObject> query = new AVQuery<AVObject>(cls).limit(1000);
        return TestSupport.find(key == null ? query : query.whereEqualTo(key, value));
    }

    private static List<Object> column(List<AVObject> rows, String key) {
        List<Object> values = new ArrayList<>();
        for (AVObject row : rows) {
            // A null key gives each row's objectId. Any other key is read from the row's JSON
            // form, where opt gives null for a missing key and whole numbers come back as
            // Integers, matching Arrays.asList(3, 2, 1).
            values.add(key == null ? row.getObjectId() : row.toJSONObject().opt(key));
        }
        return values;
    }

    private static List<Object> ids(AVObject... rows) {
        return column(Arrays.asList(rows), null);
    }

    /** Takes away the public photos other tests left, and signs up a new user. */
    private static void clearWall() {
        // The faces are found and deleted while no user is logged in, and then a new user is
        // signed up for the test.
        AVUser.logOut();
        for (AVObject face : find("MergeFace", null, null)) {
            face.deleteInBackground();
        }
        TestSupport.signUp();
    }

    private static BabyWallFragment openWall() throws Exception {
        // The flag is static, so it is cleared before each MainActivity is built.
        MainActivity.wallNeedsRefresh = false;
        TestSupport.startFaceService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        // Tab index 2 is the wall. Its fragment is returned after the idle, once the first page
        // has loaded.
        activity.bottomBar.selectTab(2);
        TestSupport.idle();
        return activity.babyWallFragment;
    }

    /** Drags the list to its end and lets go, as a finger does. */
    private static void scrollToEnd(RecyclerView list) {
        // Jumping to the last item and idling lays it out; the drag then ends a user scroll at the
        // end of the list.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        TestSupport.idle();
        drag(list);
    }

    /** A finger's drag on the list where it stands, with no wait for what that starts. */
    private static void drag(RecyclerView list) {
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y 300, moves to 100 and lifts there, a 200-pixel upward drag.
        // The three events are stamped 0, 1000 and 2000 ms after t.
        int[] ys = {300, 100, 100};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000 * i, actions[i], 100, ys[i], 0));
        }
    }

    /** Pulls the list down to refresh it, with no wait for the reload. */
    private static void pull(View swipeRefresh) throws Exception {
        // Reads SwipeRefreshLayout's private listener by reflection and calls it as a pull would,
        // with no animation. getDeclaredField throws NoSuchFieldException if the support library
        // has no field with this name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeRefresh)).onRefresh();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        TestSupport.idle();
    }

    private static void click(Activity activity, int id) {
        // Searching from the decor view covers the whole window of the activity.
        click(activity.getWindow().getDecorView(), id);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestSupport.idle();
        return activity;
    }

    private static BabyWallDetailActivity detail(AVObject face) {
        return open(BabyWallDetailActivity.class, new Intent().putExtra("extra_data", face.getObjectId()));
    }

    /** The screen of the given class that the activity started last. */
    private static <T extends Activity> T next(Activity activity, Class<T> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Checking the class first makes a wrong screen fail at this line instead of at the open
        // or a cast.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int stored(AVObject face, String key) {
        // Reads the stored row again rather than the test's own AVObject.
        return find("MergeFace", "objectId", face.getObjectId()).get(0).getInt(key);
    }

    @Test
    public void wallShowsThePublicPhotosInTheChosenOrder() throws Exception {
        clearWall();
        AVObject boy1 = TestSupport.saveMergeFace("男宝宝", 1, true);
        AVObject girl3 = TestSupport.saveMergeFace("女宝宝", 3, true);
        AVObject boy2 = TestSupport.saveMergeFace("男宝宝", 2, true);
        TestSupport.saveMergeFace("女宝宝", 9, false);
        BabyWallFragment wall = openWall();
        // The private girl with 9 likes is left out, and the default order is newest first: boy2,
        // girl3, boy1.
        assertEquals(ids(boy2, girl3, boy1), column(wall.items, null));
        click(wall.rootView, R.id.order_by_boy);
        // Boys first puts both boys before girl3; girls first, below, does the reverse.
        assertEquals(Arrays.asList("男宝宝", "男宝宝", "女宝宝"), column(wall.items, "gender"));
        click(wall.rootView, R.id.order_by_girl);
        assertEquals(Arrays.asList("女宝宝", "男宝宝", "男宝宝"), column(wall.items, "gender"));
        click(wall.rootView, R.id.order_by_likes);
        assertEquals(Arrays.asList(3, 2, 1), column(wall.items, "likes"));
        click(wall.rootView, R.id.order_by_id);
        assertEquals(ids(boy2, girl3, boy1), column(wall.items, null));
    }

    @Test
    public void wallPagesByTwentyUntilAShortPageAndPullReloadsTheFirst() throws Exception {
        clearWall();
        List<AVObject> faces = new ArrayList<>();
        for (int i = 0; i < 45; i++) {
            // Inserting at index 0 keeps faces newest first, matching the wall's default order,
            // and each face's likes equal its save index, 0 to 44.
            faces.add(0, TestSupport.saveMergeFace("男宝宝", i, true));
        }
        BabyWallFragment wall = openWall();
        List<Object> newest = column(faces, null);
        assertEquals(newest.subList(0, 20), column(wall.items, null));
        // The sort buttons are disabled exactly while a page query is pending.
        scrollToEnd(wall.recyclerView);
        // This is checked before any idle, while the second page query is still pending.
        assertFalse(wall.orderByIdButton.isEnabled());
        // A pull then starts again from the first page, and the list can be scrolled meanwhile.
        pull(wall.rootView.findViewById(R.id.swipe_refresh));
        wall.recyclerView.scrollBy(0, -1000);
        TestSupport.idle();
        // After the pull and the idle, only the first page is listed; the second page that was
        // pending must not be appended to it.
        assertEquals(newest.subList(0, 20), column(wall.items, null));
        // A second drag at the end while a page is pending skips no page.
        scrollToEnd(wall.recyclerView);
        drag(wall.recyclerView);
        TestSupport.idle();
        scrollToEnd(wall.recyclerView);
        TestSupport.idle();
        // Pages of 20, 20 and 5 give all 45 faces newest first, with none skipped or repeated.
        assertEquals(newest, column(wall.items, null));

        scrollToEnd(wall.recyclerView);
        // The short page of 5 marked the end, so this drag only shows the toast and leaves the
        // sort buttons enabled.
        assertEquals("没有更多照片了哦", ShadowToast.getTextOfLatestToast());
        assertTrue(wall.orderByIdButton.isEnabled());
        TestSupport.idle();
        // Still 45 after idling, so no further page arrived.
        assertEquals(45, wall.items.size());

        pull(wall.rootView.findViewById(R.id.swipe_refresh));
        TestSupport.idle();
        // A pull after the end reloads only the first 20.
        assertEquals(newest.subList(0, 20), column(wall.items, null));
    }

    @Test
    public void cloudAlbumPagesByTwentyUntilAShortPage() throws Exception {
        TestSupport.signUp();
        // 41 private faces with likes 0 to 40 arrive in pages of 20, 20 and 1.
        for (int i = 0; i < 41; i++) {
            TestSupport.saveMergeFace("女宝宝", i, false);
        }
        MyCloudBabyActivity album = open(MyCloudBabyActivity.class, new Intent());
        assertEquals(20, album.faces.size());
        // A pull while the next page is pending starts again from the newest.
        scrollToEnd(album.recyclerView);
        pull(album.findViewById(R.id.swipe_refresh));
        TestSupport.idle();
        // After the pull, the first page holds the 20 newest faces: likes 40 at the top down to 21
        // at index 19.
        assertEquals(Arrays.asList(40, 21), column(Arrays.asList(album.faces.get(0), album.faces.get(19)), "likes"));
        // A second drag at the end while a page is pending skips no page.
        scrollToEnd(album.recyclerView);
        drag(album.recyclerView);
        TestSupport.idle();
        scrollToEnd(album.recyclerView);
        TestSupport.idle();
        // 20 + 20 + 1 = 41 faces, with none skipped by the second drag.
        assertEquals(41, album.faces.size());
        scrollToEnd(album.recyclerView);
        assertEquals("没有更多照片了哦", ShadowToast.getTextOfLatestToast());
        TestSupport.idle();
        // The end was reached, so the count stays at 41 after idling.
        assertEquals(41, album.faces.size());
    }

    @Test
    public void detailShowsThePhotoAndLikesAndUnlikesIt() throws Exception {
        AVUser owner = TestSupport.signUp();
        AVObject face = TestSupport.saveMergeFace("女宝宝", 4, true);
        BabyWallDetailActivity activity = detail(face);
        assertEquals(owner.getUsername(), text(activity, R.id.username));
        assertEquals("女宝宝", text(activity, R.id.text_tip1));
        assertEquals("0", text(activity, R.id.text_comments));
        // The counts shown come from the saved row: no comments yet and 4 likes.
        assertEquals("4", text(activity, R.id.text_likes));
        // Tapping the picture opens the enlarged view.
        click(activity, R.id.picture2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scale_liner_layout).getVisibility());
        int center = activity.faceBitmap.getPixel(60, 70);
        // The pixel at (60, 70) must be strongly red and weakly blue. The same Bitmap object must
        // back both image views.
        assertTrue(Color.red(center) > 200 && Color.blue(center) < 50);
        assertSame(activity.faceBitmap, ((BitmapDrawable) activity.pictureView.getDrawable()).getBitmap());
        assertSame(activity.faceBitmap, ((BitmapDrawable) activity.scaleImageView.getDrawable()).getBitmap());

        View like = activity.findViewById(R.id.like);
        click(activity, R.id.like);
        assertEquals(1, find("Likes", "mergeFace", face).size());
        assertEquals("5", text(activity, R.id.text_likes));
        assertEquals(5, stored(face, "likes"));
        // A like adds one Likes row, raises both the shown and the stored count from 4 to 5, and
        // swaps the background to ic_liked; a second tap undoes all three.
        assertEquals(R.drawable.ic_liked, shadowOf(like.getBackground()).getCreatedFromResId());
        click(activity, R.id.like);
        assertEquals(0, find("Likes", "mergeFace", face).size());
        assertEquals("4", text(activity, R.id.text_likes));
        assertEquals(4, stored(face, "likes"));
        assertEquals(R.drawable.ic_unliked, shadowOf(like.getBackground()).getCreatedFromResId());
        // Liked here, then unliked on another device: the next tap only shows it unliked.
        click(activity, R.id.like);
        find("Likes", "mergeFace", face).get(0).deleteInBackground();
        click(activity, R.id.like);
        assertEquals(R.drawable.ic_unliked, shadowOf(like.getBackground()).getCreatedFromResId());
        assertTrue(like.isEnabled());

        AVUser.logOut();
        click(activity, R.id.like);
        // When logged out, a tap on like starts LoginActivity instead of liking.
        next(activity, LoginActivity.class);
    }

    @Test
    public void commentIsSavedAndListedNewestFirstButNotWhenEmpty() throws Exception {
        TestSupport.signUp();
        AVObject face = TestSupport.saveMergeFace("男宝宝", 0, true);
        BabyWallDetailActivity detail = detail(face);
        click(detail, R.id.comment);
        CommentActivity activity = next(detail, CommentActivity.class);
        EditText edit = (EditText) activity.findViewById(R.id.edit_text);
        click(activity, R.id.button);
        assertEquals("请输入内容哦", ShadowToast.getTextOfLatestToast());
        // Empty text is refused with a toast and no comment is saved.
        assertEquals(0, find("Comments", "mergeFace", face).size());

        edit.setText("first");
        click(activity, R.id.button);
        edit.setText("second");
        click(activity, R.id.button);
        assertEquals(2, find("Comments", "mergeFace", face).size());
        // Comments are listed newest first, and the stored comment count follows them.
        assertEquals(Arrays.asList("second", "first"), column(activity.comments, "content"));
        assertEquals(2, stored(face, "comments"));
        // Once the third is saved, the two stay listed until the reloaded list comes.
        edit.setText("third");
        activity.findViewById(R.id.button).performClick();
        // Runs main-looper tasks one at a time until the screen's copy of the face counts 3
        // comments, stopping before the reloaded list has been applied.
        while (activity.mergeFace.getInt("comments") < 3) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(2, activity.comments.size());
        TestSupport.idle();
        assertEquals(Arrays.asList("third", "second", "first"), column(activity.comments, "content"));
    }

    @Test
    public void reportFromTheDetailSheetSavesAnAlertButNotWhenEmpty() throws Exception {
        AVUser owner = TestSupport.signUp();
        AVObject face = TestSupport.saveMergeFace("男宝宝", 0, true);
        AVUser reporter = TestSupport.signUp();
        BabyWallDetailActivity detail = detail(face);
        click(detail, R.id.alert_button);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.alert);
        // The alert button opens a dialog whose alert item starts AlertActivity from the detail
        // screen.
        AlertActivity activity = next(detail, AlertActivity.class);
        click(activity, R.id.button);
        assertEquals("请输入描述", ShadowToast.getTextOfLatestToast());
        assertEquals(0, find("Alert", "reporter", reporter).size());

        ((EditText) activity.findViewById(R.id.edit_text)).setText("not a baby");
        click(activity, R.id.button);
        List<AVObject> alerts = find("Alert", "reporter", reporter);
        assertEquals(1, alerts.size());
        assertEquals("反动", alerts.get(0).getString("reason"));
        assertEquals("not a baby", alerts.get(0).getString("description"));
        assertEquals(owner.getObjectId(), alerts.get(0).getAVUser("owner").getObjectId());
        // The alert stores the reason 反动, the description, the photo's owner and the face under
        // aiFace, which is read back from the JSON form as an objectId.
        assertEquals(face.getObjectId(), alerts.get(0).toJSONObject().getJSONObject("aiFace").get("objectId"));
    }

    @Test
    public void ownerPageShowsTheNameTheirPublicPhotosAndTheirLikes() throws Exception {
        AVUser she = TestSupport.signUp();
        // Her icon cannot be downloaded: the page keeps its own.
        AVFile icon = new AVFile("icon", TestSupport.jpeg(TestSupport.picture(Color.WHITE, Color.GREEN)));
        she.put("userIcon", icon);
        she.saveInBackground(null);
        TestSupport.idle();
        // The icon file is deleted after it has been put on her user, so the page cannot download
        // it.
        icon.deleteInBackground();
        AVObject old = TestSupport.saveMergeFace("男宝宝", 0, true);
        TestSupport.saveMergeFace("女宝宝", 0, false);
        // Her three photos are an older public one, a private one and a recent public one.
        AVObject recent = TestSupport.saveMergeFace("女宝宝", 0, true);
        TestSupport.signUp();
        AVObject first = TestSupport.saveMergeFace("男宝宝", 0, true);
        AVObject second = TestSupport.saveMergeFace("男宝宝", 0, true);
        for (AVObject face : new AVObject[] {second, first}) {
            AVObject like = new AVObject("Likes");
            like.put("mergeFace", face);
            like.put("liker", she);
            like.saveInBackground(null);
            // She likes second first and then first, so first is her newest like.
            TestSupport.idle();
        }
        // As herself she could read her private photo: only the app's filter keeps it off.
        AVUser.logInInBackground(she.getUsername(), "secret", null);
        TestSupport.idle();
        BabyWallDetailActivity detail = detail(recent);
        click(detail, R.id.user_layout);
        HerAccountActivity her = next(detail, HerAccountActivity.class);
        assertEquals(she.getUsername(), text(her, R.id.login_register));
        click(her, R.id.button_her_face_wall);
        // Her wall lists only her public photos, newest first: recent, then old.
        assertEquals(ids(recent, old), column(next(her, HerFaceWallActivity.class).faces, null));
        click(her, R.id.button_her_likes_face);
        // Her likes are listed newest like first: first, then second.
        assertEquals(ids(first, second), column(next(her, HerLikesFaceActivity.class).likedFaces, null));
    }
}
