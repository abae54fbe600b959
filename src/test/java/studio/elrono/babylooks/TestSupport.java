package studio.elrono.babylooks;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.avos.avoscloud.AVACL;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;

import faceservice.FaceServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What many tests need: the face service, a signed-up user, saved MergeFaces, pictures, idling. */
final class TestSupport {
    /**
     * Static, so one face server serves every test in this JVM.
     */
    private static FaceServer server;
    private static int users;

    /** Starts the face-service stand-in once and points ApiConfig at it. */
    static void startFaceService() throws Exception {
        if (server == null) {
            server = FaceServer.start();
        }
        // Set on every call, not only the first, so each test sees the property even if an earlier
        // test changed it.
        System.setProperty("babylooks.api.base", server.baseUrl());
    }

    /**
     * Runs everything posted to the main looper, which is where the stubbed SDK calls and their
     * callbacks run.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that comes back from other threads. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after 20 s, checking about every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Signs up a new user, who becomes the current user. */
    static AVUser signUp() {
        AVUser user = new AVUser();
        // The counter keeps names unique for the whole run, because sign-up refuses a taken name.
        user.setUsername("user" + (++users));
        user.setPassword("secret");
        // With no callback, a failed sign-up reports nothing; idle() runs the posted sign-up,
        // which sets the current user.
        user.signUpInBackground(null);
        idle();
        return AVUser.getCurrentUser();
    }

    /** Runs a query as the current user and returns what it finds. */
    static List<AVObject> find(AVQuery<AVObject> query) {
        final List<AVObject> found = new ArrayList<>();
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                found.addAll(list);
            }
        });
        idle();
        return found;
    }

    /** A picture of a disc in one colour on another, so that pictures can be told apart. */
    static Bitmap picture(int background, int disc) {
        // 120 by 160 pixels; the disc at (60, 70) with radius 45 spans x 15–105 and y 25–115, so
        // it lies wholly inside.
        Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(background);
        Paint paint = new Paint();
        paint.setColor(disc);
        new Canvas(bitmap).drawCircle(60, 70, 45, paint);
        return bitmap;
    }

    static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90 is lossy, so decoded colours are close to the given ones, not equal.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Writes a picture as a JPEG file, the way a gallery holds it. */
    static File pictureFile(String name, int background, int disc) throws Exception {
        File file = File.createTempFile(name, ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(picture(background, disc)));
        }
        return file;
    }

    /** Saves a MergeFace of the current user as MergeFragment's upload does. */
    static AVObject saveMergeFace(String gender, int likes, boolean isPublic) {
        // A red disc for public faces and a blue one for private faces keeps the two kinds apart.
        byte[] bytes = jpeg(picture(Color.WHITE, isPublic ? Color.RED : Color.BLUE));
        AVObject face = new AVObject("MergeFace");
        face.put("faceImageThumbnailFarther", new AVFile("faceFileThumbnailFarther", bytes));
        face.put("faceImageThumbnailMother", new AVFile("faceFileThumbnailMother", bytes));
        face.put("faceImageBaby", new AVFile("faceFileBaby", bytes));
        face.put("faceImageThumbnailBaby", new AVFile("faceFileThumbnailBaby", bytes));
        face.put("gender", gender);
        face.put("likes", likes);
        face.put("comments", 0);
        face.put("owner", AVUser.getCurrentUser());
        face.put("isPublic", isPublic);
        // A private face can be read and written only by its owner, and a public one by anyone.
        AVACL acl = new AVACL();
        acl.setPublicReadAccess(isPublic);
        acl.setPublicWriteAccess(isPublic);
        acl.setReadAccess(AVUser.getCurrentUser(), true);
        acl.setWriteAccess(AVUser.getCurrentUser(), true);
        face.setACL(acl);
        face.saveInBackground(null);
        // Runs the save; only after this does the face have its objectId and dates.
        idle();
        return face;
    }

    private TestSupport() {
    }
}
