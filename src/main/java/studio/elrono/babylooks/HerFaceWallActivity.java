/*
 * Loads one user's public merged faces from the cloud and shows them in a one-column grid. The
 * list goes to FaceAdapter empty in onCreate. The background query's callback appends the results
 * and notifies the adapter.
 */
package studio.elrono.babylooks;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the public MergeFace records of the user in "intent_data_userId", newest first.
 */
public class HerFaceWallActivity extends AppCompatActivity {
    /**
     * Shared with the adapter by reference, so appending and notifying is enough to show results.
     */
    List<AVObject> faces = new ArrayList<>();
    RecyclerView recyclerView;
    FaceAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_her_likes_face);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        adapter = new FaceAdapter(faces);
        recyclerView.setAdapter(adapter);

        String userId = getIntent().getStringExtra("intent_data_userId");
        AVQuery<AVObject> query = new AVQuery<>("MergeFace");
        // include brings the owner object with each record instead of a bare pointer.
        query.include("owner");
        // The owner is matched through a pointer built from the id alone.
        query.whereEqualTo("owner", AVObject.createWithoutData("_User", userId));
        // Only the photos the owner shows on the baby wall.
        query.whereEqualTo("isPublic", true);
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    // All results are appended in one step; on error the screen stays empty.
                    faces.addAll(list);
                    adapter.notifyDataSetChanged();
                } else {
                    e.printStackTrace();
                }
            }
        });
    }
}
