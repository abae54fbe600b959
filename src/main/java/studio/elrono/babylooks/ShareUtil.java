/*
 * Checks whether either of two target apps is installed, and sends a bitmap to one of three fixed
 * share screens in them. Each public share method picks a ComponentName and hands it to share.
 * share writes the bitmap to a JPEG in the external cache directory, wraps that file in a
 * FileProvider content URI and starts an ACTION_SEND intent aimed only at that component. Every
 * share writes to the same file name, so each share replaces the previous image.
 */
package studio.elrono.babylooks;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 分享图片到QQ、微信好友和朋友圈
 */

public class ShareUtil {
    private static final String QQ = "com.tencent.mobileqq";
    private static final String WECHAT = "com.tencent.mm";

    public static boolean isQqInstalled(Context context) {
        return isInstalled(context, QQ);
    }

    public static boolean isWeChatInstalled(Context context) {
        return isInstalled(context, WECHAT);
    }

    public static void shareToQq(Context context, Bitmap bitmap) {
        share(context, bitmap, new ComponentName(QQ, "com.tencent.mobileqq.activity.JumpActivity"));
    }

    public static void shareToWeChat(Context context, Bitmap bitmap) {
        share(context, bitmap, new ComponentName(WECHAT, "com.tencent.mm.ui.tools.ShareImgUI"));
    }

    public static void shareToMoments(Context context, Bitmap bitmap) {
        share(context, bitmap, new ComponentName(WECHAT, "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
    }

    /**
     * Asks the PackageManager for the package's info with no flags. A NameNotFoundException means
     * the package is absent and gives false; the info itself is never used.
     */
    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    //先把图片存成JPEG文件，再通过FileProvider发给指定的分享界面
    private static void share(Context context, Bitmap bitmap, ComponentName component) {
        try {
            // The fixed file name means repeated shares overwrite one file instead of filling the
            // cache.
            File file = new File(context.getExternalCacheDir(), "share_image.jpg");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // The stream is closed before the URI is built and the intent is sent, so the complete
            // JPEG is on disk when the receiving app reads it.
            out.close();
            // This authority must match the FileProvider this app declares, or getUriForFile
            // throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(context, "studio.elrono.babylooks.fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setComponent(component);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // Without this grant the receiving app could not open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (IOException e) {
            // Only I/O failures while writing the file land here; they are logged and no share
            // screen opens.
            e.printStackTrace();
        }
    }
}
