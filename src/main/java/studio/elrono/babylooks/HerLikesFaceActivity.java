/*
 * Shows another user's liked faces in two steps. loadLikedFaces queries that user's Likes, reads
 * each like's mergeFace id and fetches each face on its own in the background. Every fetch
 * callback passes the face, the shared list and the ids in like order to
 * MyLikesFaceActivity.addInLikeOrder, then notifies the adapter that onCreate bound to likedFaces.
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
import com.avos.avoscloud.GetCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Shows the MergeFace records that the Likes of the user in "intent_data_userId" point to,
 * newest like first, as MyLikesFaceActivity does for the current user.
 */
public class HerLikesFaceActivity extends AppCompatActivity {
    /**
     * Filled only through addInLikeOrder, one face per completed fetch.
     */
    List<AVObject> likedFaces = new ArrayList<>();
    RecyclerView recyclerView;
    FaceAdapter adapter;

    private void loadLikedFaces(String userId) {
        AVQuery<AVObject> query = new AVQuery<>("Likes");
        query.include("mergeFace");
        query.whereEqualTo("liker", AVObject.createWithoutData("_User", userId));
        // Newest updated like first; this becomes the order of faceIds.
        query.orderByDescending("updatedAt");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    // Grows in query order as the loop runs; every fetch callback gets this same
                    // list.
                    final List<String> faceIds = new ArrayList<>();
                    for (AVObject avObject : list) {
                        try {
                            // Each face is fetched on its own and shown in the order of the likes.
                            String faceId = avObject.toJSONObject().getJSONObject("mergeFace").getString("objectId");
                            faceIds.add(faceId);
                            AVObject.createWithoutData("MergeFace", faceId).fetchInBackground(new GetCallback<AVObject>() {
                                @Override
                                public void done(AVObject avObject, AVException e) {
                                    if (e == null) {
                                        MyLikesFaceActivity.addInLikeOrder(likedFaces, avObject, faceIds);
                                        // Notified after each face, so the grid fills in as
                                        // fetches finish.
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                } else {
                    // A failed likes query leaves the list empty.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_her_likes_face);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        adapter = new FaceAdapter(likedFaces);
        recyclerView.setAdapter(adapter);

        loadLikedFaces(getIntent().getStringExtra("intent_data_userId"));
    }
}
