/*
 * Turns a picked gallery image into a file path and resizes the decoded bitmap to a fixed long
 * side. The caller picks getPathFromIntent or getPathFromLegacyIntent by API level. Both end in
 * getDataColumn, which reads the media data column of one row through the content resolver.
 */
package studio.elrono.babylooks;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 图片缩放与相册图片路径解析
 */

public class BitmapUtil {
    //缩放图片，使长边等于size，保持宽高比
    public static Bitmap scaleBitmap(Bitmap bitmap, int size) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Smaller images are enlarged, since scale can exceed 1. For 1200x800 and size 600, scale
        // is 0.5 and the result is 600x400. For 3000x1, the height rounds to 0 and Math.max keeps
        // it at 1, so createScaledBitmap never gets a zero side.
        float scale = (float) size / Math.max(width, height);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
        //尺寸不变时createScaledBitmap可能返回原图，这里保证返回副本
        return scaled == bitmap ? bitmap.copy(Bitmap.Config.ARGB_8888, false) : scaled;
    }

    //API 19及以上：解析document、content和file类型的Uri
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getPathFromIntent(Intent data, Context context) {
        // A null intent and an intent without data both give null, which callers treat as no
        // image.
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            return null;
        }
        // Document ids have the form type:value and are split on the colon. String.valueOf turns a
        // missing authority into text that matches no case, so unknown providers reach default and
        // return null.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String[] split = docId.split(":");
            switch (String.valueOf(uri.getAuthority())) {
                case "com.android.externalstorage.documents":
                    // Only the primary volume maps to a path under external storage; an id with
                    // nothing after the colon gives null.
                    return "primary".equalsIgnoreCase(split[0]) && split.length > 1
                            ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
                case "com.android.providers.downloads.documents":
                    // After the four-character raw: prefix, the id already is the file path.
                    if (docId.startsWith("raw:")) {
                        return docId.substring(4);
                    }
                    // Any other id must be a number appended to the public downloads Uri; a
                    // non-numeric id returns null instead of throwing.
                    try {
                        return getDataColumn(context, ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId)), null, null);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                case "com.android.providers.media.documents":
                    // The part after the colon is the image row id, matched by _ID in the external
                    // images table.
                    return split.length > 1 ? getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media._ID + "=?", new String[]{split[1]}) : null;
                default:
                    return null;
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    //API 19以下：直接查询content Uri的图片路径
    public static String getPathFromLegacyIntent(Intent data, Context context) {
        Uri uri = data == null ? null : data.getData();
        return uri == null ? null : getDataColumn(context, uri, null, null);
    }

    /**
     * Returns the first row's data column, or null when there is no cursor, no such column or no
     * rows.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, selection, selectionArgs, null);
        if (cursor != null) {
            int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (index >= 0 && cursor.moveToFirst()) {
                path = cursor.getString(index);
            }
            cursor.close();
        }
        return path;
    }
}
