/*
 * Exercises the merge tab of MainActivity against the local face service. Two parent pictures are
 * chosen through a faked gallery result and merged into a baby of the chosen gender. The result is
 * then zoomed, stored in the local Face table, or uploaded as a public or private MergeFace
 * object. open() clears the access token and the logged-in user, so each test starts with a fresh
 * token fetch, and merge() waits for the merge button to come back on, which marks the end of the
 * background work. The cloud checks sign up a second user before querying, so visibility is judged
 * as another user sees it.
 */
package studio.elrono.babylooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MergeFragmentTest {

    /** MainActivity on its merge tab, the gallery allowed, the token fetched. */
    private MainActivity open() throws Exception {
        TestSupport.startFaceService();
        // Both statics survive from earlier tests. Clearing them makes the wait below see a fresh
        // token fetch, and uploads start logged out.
        ApiConfig.accessToken = null;
        AVUser.logOut();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Storage write permission is granted after setup and before any picture is picked.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSupport.waitUntil(() -> ApiConfig.accessToken != null);
        return activity;
    }

    /** 爸爸 or 妈妈, 从相册选择, and the gallery's answer: a disc of the given colour on white. */
    private void pick(MainActivity activity, int button, int disc) throws Exception {
        activity.findViewById(button).performClick();
        // The chooser dialog's choosePhoto entry has to fire a GET_CONTENT request for a result,
        // which is answered at once with a file Uri.
        ShadowDialog.getLatestDialog().findViewById(R.id.choosePhoto).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(TestSupport.pictureFile("parent", Color.WHITE, disc))));
        TestSupport.idle();
    }

    private void merge(MainActivity activity) throws Exception {
        View button = activity.findViewById(R.id.button_merge);
        button.performClick();
        // The button is disabled as soon as the merge starts. Waiting until it is enabled again
        // covers both success and failure.
        assertFalse(button.isEnabled());
        TestSupport.waitUntil(button::isEnabled);
    }

    /** A red father and a blue mother merged into a 女宝宝. */
    private MainActivity merged() throws Exception {
        MainActivity activity = open();
        pick(activity, R.id.button_farther, Color.RED);
        pick(activity, R.id.button_mother, Color.BLUE);
        ((Spinner) activity.findViewById(R.id.spinner_gender)).setSelection(2);
        merge(activity);
        assertEquals("合成成功！", text(activity, R.id.text_view));
        return activity;
    }

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int storedFaces(MainActivity activity, String gender) {
        SQLiteDatabase db = new DatabaseHelper(activity, "BabyLooksStore.db", null, 2).getReadableDatabase();
        // Counts the Face rows whose gender equals the given text exactly.
        return (int) android.database.DatabaseUtils.queryNumEntries(db, "Face", "gender=?", new String[]{gender});
    }

    private AlertDialog upload(MainActivity activity) {
        activity.findViewById(R.id.upload_to_leancloud).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private List<AVObject> faces(AVUser owner, Object isPublic) {
        // Matches both the owner and the isPublic flag, so public and private uploads are counted
        // apart.
        return TestSupport.find(new AVQuery<AVObject>("MergeFace").whereEqualTo("owner", owner)
                .whereEqualTo("isPublic", isPublic));
    }

    @Test
    public void mergesTheFatherThenTheMotherIntoABabyOfTheChosenGender() throws Exception {
        MainActivity activity = merged();
        // After a successful merge, the three share buttons, the store button and the upload
        // button are all shown.
        for (int id : new int[]{R.id.share_to_qqf, R.id.share_to_mmc, R.id.share_to_mmf, R.id.store_to_sqlite,
                R.id.upload_to_leancloud}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // the template took half of the father, the result half of the mother: at the disc, blue > red > green
        Bitmap baby = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.picture3)).getDrawable()).getBitmap();
        // The colour is sampled at the exact centre of the bitmap shown in picture3.
        int centre = baby.getPixel(baby.getWidth() / 2, baby.getHeight() / 2);
        assertTrue(Color.blue(centre) > Color.red(centre) && Color.red(centre) > Color.green(centre));
    }

    @Test
    public void refusesToMergeWithoutBothParentsAndShowsTheServiceFailure() throws Exception {
        MainActivity activity = open();
        String hint = text(activity, R.id.text_view);
        // The first click has no parent at all and the second has only the father. Each one shows
        // a toast, hence the count of 2, and neither changes the hint text or leaves the button
        // disabled.
        activity.findViewById(R.id.button_merge).performClick();
        pick(activity, R.id.button_farther, Color.RED);
        activity.findViewById(R.id.button_merge).performClick();
        assertEquals("请先把爸爸妈妈照片都上传好哦", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(hint, text(activity, R.id.text_view));
        assertTrue(activity.findViewById(R.id.button_merge).isEnabled());

        pick(activity, R.id.button_mother, Color.BLUE);
        // With the token replaced by "bad", the merge ends in merge_failed. Both parent buttons
        // are enabled again and store_to_sqlite stays hidden.
        ApiConfig.accessToken = "bad";
        merge(activity);
        assertEquals(activity.getString(R.string.merge_failed), text(activity, R.id.text_view));
        assertTrue(activity.findViewById(R.id.button_farther).isEnabled());
        assertTrue(activity.findViewById(R.id.button_mother).isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.store_to_sqlite).getVisibility());

        // No answer from the service at all: the same failure, and the buttons come back.
        System.setProperty("babylooks.api.base", "http://127.0.0.1:1");
        // The merge is retried against that address, and the wait in merge() shows that the button
        // is re-enabled even when nothing answers.
        merge(activity);
        assertEquals(activity.getString(R.string.merge_failed), text(activity, R.id.text_view));
    }

    @Test
    public void zoomsTheMergedPictureAndClosesOnATap() throws Exception {
        MainActivity activity = merged();
        // Clicking the result shows the zoom overlay inside the same activity rather than starting
        // another one.
        activity.findViewById(R.id.picture3).performClick();
        View overlay = activity.findViewById(R.id.scale_liner_layout);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        ImageView zoom = (ImageView) activity.findViewById(R.id.scale_image_view);
        assertNotNull(((BitmapDrawable) zoom.getDrawable()).getBitmap());

        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point with no move make a tap, which sets the overlay to
        // GONE.
        zoom.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        TestSupport.idle();
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void keepsTheMergedPictureInTheLocalLibraryOnce() throws Exception {
        // The reset lets the assertion below show that the store click itself raised the flag.
        GlobalSettings.dataChanged = false;
        MainActivity activity = merged();
        // Counted relative to the rows already present, since the table can hold pictures from
        // earlier work.
        int before = storedFaces(activity, "女宝宝");
        activity.findViewById(R.id.store_to_sqlite).performClick();
        assertEquals(before + 1, storedFaces(activity, "女宝宝"));
        assertTrue(GlobalSettings.dataChanged);
        // A second click on the same result is refused with a toast and adds no row.
        activity.findViewById(R.id.store_to_sqlite).performClick();
        assertEquals("已经收藏过了哦", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, storedFaces(activity, "女宝宝"));
    }

    @Test
    public void uploadAsksForALoginThenPublishesToTheWall() throws Exception {
        MainActivity activity = merged();
        // open() logged the user out, so upload starts LoginActivity instead of showing the
        // visibility dialog.
        activity.findViewById(R.id.upload_to_leancloud).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Once a user is signed up, upload shows a dialog whose positive button publishes to the
        // wall.
        AVUser owner = TestSupport.signUp();
        upload(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("已发布到“宝宝墙”，所有人可见", ShadowToast.getTextOfLatestToast());
        // A second sign-up switches to another user, so finding the face shows that it is visible
        // to others and not only to its owner.
        TestSupport.signUp();
        List<AVObject> wall = faces(owner, true);
        assertEquals(1, wall.size());
        AVObject face = wall.get(0);
        assertEquals("女宝宝", face.getString("gender"));
        assertEquals(owner.getObjectId(), face.getAVUser("owner").getObjectId());
        // All four stored files, the two parent thumbnails, the baby and the baby's thumbnail,
        // must have an upload URL.
        for (String file : new String[]{"faceImageThumbnailFarther", "faceImageThumbnailMother", "faceImageBaby",
                "faceImageThumbnailBaby"}) {
            assertNotNull(file, face.getAVFile(file).getUrl());
        }
    }

    @Test
    public void aPrivateUploadIsSeenByItsOwnerOnly() throws Exception {
        MainActivity activity = merged();
        AVUser owner = TestSupport.signUp();
        // The negative button keeps the upload private.
        upload(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertEquals("已上传到云，仅自己可见", ShadowToast.getTextOfLatestToast());
        // Another user finds no private face of the owner. After logging back in as the owner, the
        // same query finds exactly one.
        TestSupport.signUp();
        assertEquals(0, faces(owner, false).size());
        AVUser.logInInBackground(owner.getUsername(), "secret", null);
        TestSupport.idle();
        assertEquals(1, faces(owner, false).size());
    }
}
