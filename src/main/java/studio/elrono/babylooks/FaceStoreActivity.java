/*
 * Lists the stored face records from the Face table in a two-column grid and lets the user reorder
 * them by insertion id or by gender. Each sort change runs one of four fixed queries through
 * loadFaces, which replaces the static faces list and rebuilds the adapter. FaceActivity reads
 * that list by position. The database stays open from onCreate until onDestroy. When another
 * screen sets GlobalSettings.dataChanged, onResume reloads with the current sort and clears the
 * flag.
 */
package studio.elrono.babylooks;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示宝宝库中的照片
 */

public class FaceStoreActivity extends AppCompatActivity {

    DatabaseHelper dbHelper;
    SQLiteDatabase database;
    /**
     * Static and shared with FaceActivity, which indexes into it, so its order matches the grid.
     * Each load assigns a new list.
     */
    static List<FaceRecord> faces;
    FaceStoreAdapter adapter;
    RecyclerView recyclerView;

    /**
     * The four queries differ only in sort key and direction. setSortOrder maps modes 1 to 4 onto
     * them, with the "↑" label shown for the descending queries.
     */
    String idDescSql = "select picture, gender, date from Face order by id desc";
    String idAscSql = "select picture, gender, date from Face order by id asc";
    String genderDescSql = "select picture, gender, date from Face order by gender desc";
    String genderAscSql = "select picture, gender, date from Face order by gender asc";
    //当前用户选择的排序方式
    int orderMode;
    Button idOrderButton;
    Button genderOrderButton;
    //空界面提示
    TextView tipView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_store);
        //数据库处理
        dbHelper = new DatabaseHelper(this, "BabyLooksStore.db", null, 2);
        database = dbHelper.getWritableDatabase();
        //初始化排序按钮
        idOrderButton = (Button) findViewById(R.id.order_by_id);
        genderOrderButton = (Button) findViewById(R.id.order_by_gender);
        tipView = (TextView) findViewById(R.id.text_tip);
        //初始化默认排序方式
        setSortOrder(1);
        // setSortOrder does not record the mode itself, so orderMode has to be set alongside every
        // call.
        orderMode = 1;

        idOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id button toggles between modes 1 and 2. Coming from a gender mode, it
                // starts at 1.
                if (orderMode == 1) {
                    setSortOrder(2);
                    orderMode = 2;
                } else {
                    setSortOrder(1);
                    orderMode = 1;
                }
            }
        });

        genderOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gender button toggles between modes 3 and 4. Coming from an id mode, it
                // starts at 3.
                if (orderMode == 3) {
                    setSortOrder(4);
                    orderMode = 4;
                } else {
                    setSortOrder(3);
                    orderMode = 3;
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when flagged, so coming back from FaceActivity without a delete keeps the
        // current list and adapter.
        if (GlobalSettings.dataChanged) {
            setSortOrder(orderMode);
            GlobalSettings.dataChanged = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dbHelper.close();
    }

    //从数据库中加载用户所存储的所有图片记录
    private void loadFaces(String sql) {
        // A fresh list on each load. FaceActivity instances opened after this read the new list.
        faces = new ArrayList<>();
        Cursor cursor = database.rawQuery(sql, null);
        // moveToFirst returns false for an empty result, so the loop is skipped and the list stays
        // empty.
        if (cursor.moveToFirst()) {
            do {
                byte[] picture = cursor.getBlob(cursor.getColumnIndex("picture"));
                String gender = cursor.getString(cursor.getColumnIndex("gender"));
                String date = cursor.getString(cursor.getColumnIndex("date"));
                FaceRecord faceRecord = new FaceRecord(picture, gender, date);
                faces.add(faceRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The layout manager and adapter are recreated on every load, not updated in place.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FaceStoreAdapter(faces);
        recyclerView.setAdapter(adapter);
        // The empty-state tip shows only when the query returned no rows.
        if (faces.size() == 0) {
            tipView.setVisibility(View.VISIBLE);
        } else {
            tipView.setVisibility(View.INVISIBLE);
        }
    }

    //排序方式切换
    private void setSortOrder(int mode) {
        switch (mode) {
            case 1:
                idOrderButton.setText("合成时间排序↑");
                genderOrderButton.setText("男女宝宝排序");
                loadFaces(idDescSql);
                break;
            case 2:
                idOrderButton.setText("合成时间排序↓");
                genderOrderButton.setText("男女宝宝排序");
                loadFaces(idAscSql);
                break;
            case 3:
                idOrderButton.setText("合成时间排序");
                genderOrderButton.setText("男女宝宝排序↑");
                loadFaces(genderDescSql);
                break;
            case 4:
                idOrderButton.setText("合成时间排序");
                genderOrderButton.setText("男女宝宝排序↓");
                loadFaces(genderAscSql);
                break;
            // Any other mode leaves the labels and the list unchanged.
            default:
                break;
        }
    }
}
