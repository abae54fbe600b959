/*
 * Drives the local picture library end to end under Robolectric. Pictures are written straight
 * into the Face table, then FaceStoreActivity lists and reorders them, FaceActivity pages through,
 * swipes and deletes them, and ScaleActivity zooms one. The helpers share one database file and
 * read the library's list through the static FaceStoreActivity.faces, so the library activity is
 * set up before FaceActivity is built. Each picture is recognised by the colour of its disc, and
 * COLOURS ties that colour to the picture's date.
 */
package studio.elrono.babylooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FaceStoreTest {
    /** Disc colours of the pictures stored as d1, d2, ... */
    private static final int[] COLOURS = {Color.RED, Color.GREEN, Color.BLUE, Color.BLACK, Color.YELLOW};

    /**
     * Static flags outlive a single test in the same JVM, so both are set back to known values
     * before each one.
     */
    @Before
    public void reset() {
        GlobalSettings.dataChanged = false;
        MergeFragment.previewSize = 360;
    }

    /**
     * Opens the library's database file through DatabaseHelper at version 2; store and rows close
     * it when they are done.
     */
    private static SQLiteDatabase db() {
        return new DatabaseHelper(RuntimeEnvironment.getApplication(), "BabyLooksStore.db", null, 2)
                .getWritableDatabase();
    }

    /** Stores n pictures as 收藏 does: dates d1..dn, genders boy, girl, boy, ... */
    private static void store(int n) {
        // n may be at most COLOURS.length (5), since a larger n runs past the array. Example:
        // store(3) gives d1 boy red, d2 girl green and d3 boy blue.
        SQLiteDatabase db = db();
        for (int i = 0; i < n; i++) {
            ContentValues row = new ContentValues();
            row.put("picture", TestSupport.jpeg(TestSupport.picture(Color.WHITE, COLOURS[i])));
            row.put("gender", i % 2 == 0 ? "男宝宝" : "女宝宝");
            row.put("date", "d" + (i + 1));
            db.insert("Face", null, row);
        }
        db.close();
    }

    /** The listed faces as date and gender's first letter, e.g. "d3男d2女". */
    private static String listed() {
        String out = "";
        for (FaceRecord face : FaceStoreActivity.faces) {
            // charAt(0) keeps only the first character of the gender, which is enough to tell the
            // two stored values apart.
            out += face.getDate() + face.getGender().charAt(0);
        }
        return out;
    }

    private static String rows() {
        String out = "";
        SQLiteDatabase db = db();
        // Ordered by id, so the result shows which insertions survived, e.g. "d1d2d3d5" after d4
        // is deleted.
        Cursor c = db.rawQuery("select date from Face order by id", null);
        while (c.moveToNext()) {
            out += c.getString(0);
        }
        db.close();
        return out;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // TestSupport.idle runs the work the click posted, so the next assertion sees its result.
        TestSupport.idle();
    }

    /** A finger down in the middle of the view, moved by dx (0: a tap), and up. */
    private static void touch(View view, float dx) {
        long t = SystemClock.uptimeMillis();
        // x comes from the laid-out width, and y stays at 50 throughout, so a nonzero dx is a
        // purely horizontal swipe.
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
        // With dx 0 no move event is sent, so the down and up pair reads as a tap.
        if (dx != 0) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, 50, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, 50, 0));
        TestSupport.idle();
    }

    /** FaceActivity shows count and the picture stored as d(number) (0: none). */
    private static void assertShows(FaceActivity a, String count, int number) {
        assertEquals(count, ((TextView) a.findViewById(R.id.num_of_face)).getText().toString());
        if (number > 0) {
            Bitmap shown = ((BitmapDrawable) a.pictureView.getDrawable()).getBitmap();
            // The sample is taken at the horizontal centre and at 7/16 of the height, slightly
            // above the middle.
            int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() * 7 / 16);
            int off = 0;
            // Sums the absolute differences of the blue, green and red bytes (shifts 0, 8 and 16)
            // and leaves alpha out. Example: shown red against expected red gives 0, and against
            // expected green gives 255 + 255 = 510, far above the limit of 90, which leaves room
            // for the loss from JPEG encoding.
            for (int bits = 0; bits < 24; bits += 8) {
                off += Math.abs((pixel >> bits & 255) - (COLOURS[number - 1] >> bits & 255));
            }
            assertTrue(off < 90);
        }
    }

    private static void delete(FaceActivity a) {
        click(a, R.id.delete_face);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    @Test
    public void libraryListsSortsAndOpensAPictureToViewSwipeAndZoom() {
        store(3);
        FaceStoreActivity store = Robolectric.buildActivity(FaceStoreActivity.class).setup().get();
        TestSupport.idle();
        assertEquals(View.INVISIBLE, store.findViewById(R.id.text_tip).getVisibility());
        assertEquals("d3男d2女d1男", listed());
        // The default order is newest first. order_by_id switches to oldest first and back again.
        // The first order_by_gender click puts the girl last and the second puts her first, and
        // order_by_id then returns to newest first.
        click(store, R.id.order_by_id);
        assertEquals("d1男d2女d3男", listed());
        click(store, R.id.order_by_id);
        assertEquals("d3男d2女d1男", listed());
        click(store, R.id.order_by_gender);
        assertTrue(listed().endsWith("女"));
        click(store, R.id.order_by_gender);
        assertTrue(listed().startsWith("d2女"));
        click(store, R.id.order_by_id);
        assertEquals("d3男d2女d1男", listed());

        ((RecyclerView) store.findViewById(R.id.recycler_view)).getChildAt(1)
                .findViewById(R.id.liner_layout).performClick();
        // Clicking the second row (d2) asks for FaceActivity, with the row's list position, 1, as
        // extra_data.
        Intent intent = shadowOf(store).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("extra_data", -1));
        FaceActivity a = Robolectric.buildActivity(FaceActivity.class, intent).setup().get();
        TestSupport.idle();
        // Position 1 of the newest-first list d3, d2, d1 is d2, shown as "2/3" with the green
        // disc.
        assertShows(a, "2/3", 2);
        // scroll_right moves to position 2, the last entry, d1, whose disc is red.
        click(a, R.id.scroll_right);
        assertShows(a, "3/3", 1);
        click(a, R.id.scroll_left);
        // Back at d2, a finger moving right by 100 pixels pages to the previous entry, d3, and
        // moving it left returns to d2.
        touch(a.pictureView, 100);
        assertShows(a, "1/3", 3);
        touch(a.pictureView, -100);
        assertShows(a, "2/3", 2);

        // A tap with no movement opens ScaleActivity for the current position instead of paging.
        touch(a.pictureView, 0);
        intent = shadowOf(a).getNextStartedActivity();
        assertEquals(ScaleActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("extra_data", -1));
        ScaleActivity scale = Robolectric.buildActivity(ScaleActivity.class, intent).setup().get();
        TestSupport.idle();
        ImageView zoom = (ImageView) scale.findViewById(R.id.scale_image_view);
        assertTrue(zoom.getDrawable() instanceof BitmapDrawable);
        // A tap on the zoomed picture finishes ScaleActivity.
        touch(zoom, 0);
        assertTrue(scale.isFinishing());
    }

    @Test
    public void deleteShowsTheNeighbourTheLastMoveNamesAndEndsEmpty() {
        store(5);
        // Five pictures list as d5, d4, d3, d2, d1. The library activity is set up first so that
        // its static list is filled before FaceActivity reads it.
        ActivityController<FaceStoreActivity> store = Robolectric.buildActivity(FaceStoreActivity.class).setup();
        FaceActivity a = Robolectric.buildActivity(FaceActivity.class,
                new Intent().putExtra("extra_data", 1)).setup().get();
        // Position 1 is d4, with the black disc.
        assertShows(a, "2/5", 4);
        delete(a);
        assertEquals("d1d2d3d5", rows());
        // The list is now d5, d3, d2, d1, and the view stays at position 2, which now holds d3.
        assertShows(a, "2/4", 3);
        // Two moves right reach d1 at the end. Deleting it leaves d5, d3, d2 and shows d2, now the
        // last entry.
        click(a, R.id.scroll_right);
        click(a, R.id.scroll_right);
        delete(a);
        assertShows(a, "3/3", 2);
        // One move left reaches d3. Deleting it leaves d5, d2 and shows d5 at position 1, and
        // deleting d5 then leaves only d2.
        click(a, R.id.scroll_left);
        delete(a);
        assertShows(a, "1/2", 5);
        delete(a);
        assertShows(a, "1/1", 2);
        delete(a);
        assertEquals("", rows());
        // With nothing left the counter reads "0/0", and the delete and share buttons are hidden.
        assertShows(a, "0/0", 0);
        for (int id : new int[]{R.id.delete_face, R.id.share_to_qqf2, R.id.share_to_mmc2, R.id.share_to_mmf2}) {
            assertEquals(View.INVISIBLE, a.findViewById(id).getVisibility());
        }

        // After the library is paused and resumed, dataChanged is clear and the library's
        // empty-list tip is visible.
        store.pause().resume();
        assertFalse(GlobalSettings.dataChanged);
        assertEquals(View.VISIBLE, store.get().findViewById(R.id.text_tip).getVisibility());
    }
}
