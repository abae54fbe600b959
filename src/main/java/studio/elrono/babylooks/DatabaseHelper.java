/*
 * Keeps the local Face table of picture blobs with gender and date text, keyed by an
 * auto-increment id. Any version change drops and recreates the table.
 */
package studio.elrono.babylooks;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地宝宝库数据库
 */

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String CREATE_FACE = "create table Face ("
            + "id integer primary key autoincrement, "
            + "picture blob, "
            + "gender text, "
            + "date text)";

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_FACE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every saved row is lost here; onCreate then rebuilds the table empty.
        db.execSQL("drop table if exists Face");
        onCreate(db);
    }
}
