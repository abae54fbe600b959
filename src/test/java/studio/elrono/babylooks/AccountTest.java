/*
 * Robolectric tests of the account features: sign-up and log-in, the 我的 tab's buttons, the user's
 * cloud album and its orderings, deleting an upload, likes, the liked list and feedback. Each test
 * builds activities, types into fields and clicks views, then calls TestSupport.idle so pending
 * background work has finished before it asserts. Assertions check activity state, the latest
 * toast, the started intents and rows read back through TestSupport.find. All tests share AVUser's
 * current-user state, so tests create fresh users with TestSupport.signUp, and some log out first.
 */
package studio.elrono.babylooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.avos.avoscloud.AVACL;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** The stored rows of cls whose key equals value. */
    private static List<AVObject> rows(String cls, String key, Object value) {
        return TestSupport.find(new AVQuery<AVObject>(cls).whereEqualTo(key, value));
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Builds a fresh LoginActivity, fills both fields and clicks the given button, which is the
     * register or the login button. It then idles, so the sign-up or log-in callback has run
     * before the caller checks isFinishing or the toast.
     */
    private static LoginActivity login(String name, String password, int button) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.username_edit, name);
        type(a, R.id.password_edit, password);
        a.findViewById(button).performClick();
        TestSupport.idle();
        return a;
    }

    /** The faces' like counts in list order, e.g. "351". */
    private static String likes(List<AVObject> faces) {
        // The counts are joined with no separator, so the string only reads unambiguously while
        // every count is a single digit; likes 3, 5 and 1 give "351".
        String out = "";
        for (AVObject face : faces) {
            out += face.getInt("likes");
        }
        return out;
    }

    private static String click(Activity a, int id) {
        a.findViewById(id).performClick();
        TestSupport.idle();
        // Only MyCloudBabyActivity yields its like string, which lets a sort click be checked in
        // one line. For any other activity the call returns null and is used just for its click
        // and idle.
        return a instanceof MyCloudBabyActivity ? likes(((MyCloudBabyActivity) a).faces) : null;
    }

    @Test
    public void signUpThenLogInSetTheCurrentUser() {
        AVUser.logOut();
        // Registering logs the new user in and closes the screen. The logout in between shows that
        // the login button works by itself.
        assertTrue(login("anna", "pw1", R.id.register_button).isFinishing());
        assertEquals("anna", AVUser.getCurrentUser().getUsername());
        AVUser.logOut();
        assertTrue(login("anna", "pw1", R.id.login_button).isFinishing());
        assertEquals("anna", AVUser.getCurrentUser().getUsername());
    }

    @Test
    public void logInRefusesEmptyFieldsWrongPasswordAndTakenName() {
        String name = TestSupport.signUp().getUsername();
        AVUser.logOut();
        String empty = "用户名和密码不能为空";
        // The two empty-field cases get the app's Chinese message; the mismatch case gets the
        // log-in failure's own text.
        String[][] cases = {{"", "secret", empty}, {name, "", empty},
                {name, "wrong", "The username and password mismatch."}};
        for (String[] c : cases) {
            // Resetting the toasts ensures the checked text comes from this attempt and not from
            // an earlier case.
            ShadowToast.reset();
            assertFalse(login(c[0], c[1], R.id.login_button).isFinishing());
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            assertNull(AVUser.getCurrentUser());
        }
        // Registering a name that is already taken must fail even with a new password, and leave
        // no one logged in.
        assertFalse(login(name, "other", R.id.register_button).isFinishing());
        assertEquals("Username has already been taken.", ShadowToast.getTextOfLatestToast());
        assertNull(AVUser.getCurrentUser());
    }

    @Test
    public void myPageOpensEachScreenAndAsksForALogInFirst() throws Exception {
        AVUser.logOut();
        TestSupport.startFaceService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab index 3 is the 我的 page, whose login_register button the test reads below.
        main.bottomBar.selectTab(3);
        TestSupport.idle();
        // Clears the intents started while the page opened, so that openAll sees only the ones its
        // own clicks start.
        shadowOf(main).clearNextStartedActivities();
        Button name = (Button) main.findViewById(R.id.login_register);
        assertEquals("登录/注册", name.getText().toString());
        // When logged out, the name, cloud-album and likes buttons all open LoginActivity, while
        // the other buttons open their own screens.
        assertEquals("Login FaceStore Login Login Feedback Spread Private ", openAll(main));

        String user = TestSupport.signUp().getUsername();
        main.bottomBar.selectTab(0);
        // Switching to another tab and back makes the page read the newly current user.
        main.bottomBar.selectTab(3);
        TestSupport.idle();
        assertEquals(user, name.getText().toString());
        // When logged in, the name button starts nothing, which shows as a lone space, and the
        // album and likes buttons open their own screens.
        assertEquals(" FaceStore MyCloudBaby MyLikesFace Feedback Spread Private ", openAll(main));
    }

    /** Clicks each button of 我的 and names the screen each one starts. */
    private static String openAll(Activity a) {
        String out = "";
        for (int id : new int[]{R.id.login_register, R.id.button_face_store, R.id.button_my_cloud_baby,
                R.id.button_my_likes_face, R.id.button_feedback, R.id.button_spread, R.id.button_private}) {
            click(a, id);
            Intent intent = shadowOf(a).getNextStartedActivity();
            // The greedy ".*\." strips everything up to the last dot, and "Activity" is removed,
            // so ".LoginActivity" becomes "Login".
            out += intent == null ? " "
                    : intent.getComponent().getShortClassName().replaceAll(".*\\.|Activity", "") + " ";
        }
        return out;
    }

    @Test
    public void cloudAlbumListsOnlyMyUploadsPrivateOnesTooInEachOrder() {
        TestSupport.signUp();
        TestSupport.saveMergeFace("男宝宝", 9, true);
        TestSupport.signUp();
        TestSupport.saveMergeFace("男宝宝", 1, true);
        TestSupport.saveMergeFace("女宝宝", 5, false);
        // The first user's photo must not be listed. The second user's three photos, public and
        // private, have likes 1, 5 and 3 in save order, so newest first reads "351".
        TestSupport.saveMergeFace("男宝宝", 3, false);
        MyCloudBabyActivity a = Robolectric.buildActivity(MyCloudBabyActivity.class).setup().get();
        TestSupport.idle();
        assertEquals("351", likes(a.faces));
        // Sorting by likes gives 5, 3, 1.
        assertEquals("531", click(a, R.id.order_by_likes));
        // Girls first puts the only girl, who has 5 likes, at index 0. Boys first moves her to the
        // last index, 2.
        assertEquals('5', click(a, R.id.order_by_girl).charAt(0));
        assertEquals('5', click(a, R.id.order_by_boy).charAt(2));
        // order_by_id brings back newest-first order.
        assertEquals("351", click(a, R.id.order_by_id));
    }

    @Test
    public void anUploadOpenedFromTheCloudAlbumIsDeletedWithItsFiles() {
        TestSupport.signUp();
        AVObject face = TestSupport.saveMergeFace("女宝宝", 0, false);
        MyCloudBabyActivity album = Robolectric.buildActivity(MyCloudBabyActivity.class).setup().get();
        TestSupport.idle();
        ((RecyclerView) album.findViewById(R.id.recycler_view)).getChildAt(0)
                .findViewById(R.id.liner_layout).performClick();
        Intent intent = shadowOf(album).getNextStartedActivity();
        // The row's intent must carry the face's objectId as extra_data, and that same intent then
        // opens the detail screen.
        assertEquals(face.getObjectId(), intent.getStringExtra("extra_data"));

        BabyOfMineDetailActivity detail = Robolectric.buildActivity(BabyOfMineDetailActivity.class, intent)
                .setup().get();
        TestSupport.idle();
        delete(detail);
        assertTrue(detail.isFinishing());
        assertEquals(0, rows("MergeFace", "objectId", face.getObjectId()).size());
        // The MergeFace row must be gone. Both image files must also be deleted, which is checked
        // through the URLs on the test's own object.
        assertNull(face.getAVFile("faceImageBaby").getUrl());
        assertNull(face.getAVFile("faceImageThumbnailBaby").getUrl());
    }

    private static BabyOfMineDetailActivity mine(AVObject face) {
        BabyOfMineDetailActivity a = Robolectric.buildActivity(BabyOfMineDetailActivity.class,
                new Intent().putExtra("extra_data", face.getObjectId())).setup().get();
        TestSupport.idle();
        return a;
    }

    private static void delete(BabyOfMineDetailActivity a) {
        click(a, R.id.delete_face);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    @Test
    public void aPhotoDetailOffersDeleteOnceLoadedAndTellsWhatFails() {
        AVUser owner = TestSupport.signUp();
        AVObject noPicture = TestSupport.saveMergeFace("女宝宝", 0, false);
        // With its main picture file deleted first, the row can still be removed from the detail
        // screen.
        noPicture.getAVFile("faceImageBaby").deleteInBackground();
        TestSupport.idle();
        BabyOfMineDetailActivity a = mine(noPicture);
        delete(a);
        assertTrue(a.isFinishing());
        assertEquals(0, rows("MergeFace", "objectId", noPicture.getObjectId()).size());

        AVObject hidden = TestSupport.saveMergeFace("女宝宝", 0, false);
        AVObject readable = TestSupport.saveMergeFace("女宝宝", 0, false);
        // readable is made publicly readable but writable only by owner. Another user can
        // therefore open it but not delete it, while hidden keeps the ACL that saveMergeFace gave
        // it.
        AVACL acl = new AVACL();
        acl.setPublicReadAccess(true);
        acl.setWriteAccess(owner, true);
        readable.setACL(acl);
        readable.saveInBackground(null);
        TestSupport.idle();
        // From this line on, a different user is current.
        TestSupport.signUp();
        // This user cannot load hidden, so its delete button is not shown.
        assertFalse(mine(hidden).findViewById(R.id.delete_face).getVisibility() == View.VISIBLE);
        a = mine(readable);
        delete(a);
        // A refused delete keeps the screen open, shows the error text as a toast, shows the
        // delete button again and leaves the row stored.
        assertFalse(a.isFinishing());
        assertEquals("Forbidden to delete by ACL.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.delete_face).getVisibility());
        assertEquals(1, rows("MergeFace", "objectId", readable.getObjectId()).size());

        // Liked here, then unliked on another device: the next tap only shows it unliked.
        Button like = (Button) a.findViewById(R.id.like);
        click(a, R.id.like);
        rows("Likes", "mergeFace", readable).get(0).deleteInBackground();
        click(a, R.id.like);
        assertFalse(a.liked);
        assertTrue(like.isEnabled());
    }

    /**
     * Saves a Likes row that links the face to the current user directly, with no screen involved.
     */
    private static void like(AVObject face) {
        AVObject like = new AVObject("Likes");
        like.put("mergeFace", face);
        like.put("liker", AVUser.getCurrentUser());
        like.saveInBackground(null);
        TestSupport.idle();
    }

    @Test
    public void myLikesListsTheLikedPhotosNewestLikeFirst() {
        TestSupport.signUp();
        AVObject first = TestSupport.saveMergeFace("男宝宝", 1, true);
        AVObject second = TestSupport.saveMergeFace("女宝宝", 2, true);
        TestSupport.saveMergeFace("女宝宝", 3, true);
        like(first);
        TestSupport.signUp();
        like(second);
        // The first user liked first. The second user likes second and then first, so for the
        // current user first is the newest like, and the third face is liked by no one.
        like(first);
        // An earlier screen's fetches still on their way add nothing to this one's list.
        Robolectric.buildActivity(MyLikesFaceActivity.class).create();
        MyLikesFaceActivity a = Robolectric.buildActivity(MyLikesFaceActivity.class).setup().get();
        TestSupport.idle();
        // Only the current user's likes are listed, newest like first: first (1 like) and then
        // second (2 likes).
        assertEquals("12", likes(a.likedFaces));
    }

    @Test
    public void feedbackIsSavedButNotEmptyAndNotAFourthTime() {
        // submitCount is static and outlives any single activity, so it is reset here for the
        // limit to count from zero in this test.
        FeedbackActivity.submitCount = 0;
        AVUser user = TestSupport.signUp();
        FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        click(a, R.id.button);
        assertEquals("请填写您的建议哦...", ShadowToast.getTextOfLatestToast());
        // An empty suggestion is refused with a toast and nothing is saved for this owner.
        assertEquals(0, rows("Suggestion", "owner", user).size());

        type(a, R.id.edit_text_suggest, "more pictures");
        type(a, R.id.edit_text_contact, "qq 123");
        // Of four submits, the first three are saved and the fourth is refused with the too-many
        // toast.
        for (int i = 0; i < 4; i++) {
            click(a, R.id.button);
        }
        assertEquals("您已提交了太多建议哦...", ShadowToast.getTextOfLatestToast());
        List<AVObject> saved = rows("Suggestion", "owner", user);
        assertEquals(3, saved.size());
        assertEquals("more pictures", saved.get(0).getString("suggestion"));
        assertEquals("qq 123", saved.get(0).getString("contact"));
    }
}
