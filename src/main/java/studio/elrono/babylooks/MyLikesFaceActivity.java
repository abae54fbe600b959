/*
 * Shows the faces the current user has liked, newest like first. loadLikedFaces queries the user's
 * Likes records, takes the id of each one's mergeFace and fetches each MergeFace on its own. As
 * each fetch returns, addInLikeOrder inserts the face into likedFaces, re-sorts the list by the
 * Likes order, and the adapter is notified.
 */
package studio.elrono.babylooks;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyLikesFaceActivity extends AppCompatActivity {
    /**
     * This screen's own list, so the fetches of an earlier instance cannot add to it.
     */
    List<AVObject> likedFaces = new ArrayList<>();
    RecyclerView recyclerView;
    FaceAdapter adapter;
    boolean isIdle = true;

    /**
     * Adds a fetched face to faces and keeps them in the order of faceIds, the ids of the liked faces
     * newest like first, since the fetches finish in any order.
     */
    static void addInLikeOrder(List<AVObject> faces, AVObject face, final List<String> faceIds) {
        // Positions come from faceIds. With faceIds [A, B, C] and fetches ending C then A, the
        // list goes [C] then [A, C]. An id missing from faceIds gets -1 and sorts first, and each
        // add re-sorts the whole list.
        faces.add(face);
        Collections.sort(faces, new Comparator<AVObject>() {
            @Override
            public int compare(AVObject a, AVObject b) {
                return faceIds.indexOf(a.getObjectId()) - faceIds.indexOf(b.getObjectId());
            }
        });
    }

    private void loadLikedFaces() {
        if (isIdle) {
            isIdle = false;
            // Sorting by updatedAt, newest first, sets the order that faceIds records and so the
            // order shown.
            AVQuery<AVObject> query = new AVQuery<>("Likes");
            query.include("mergeFace");
            query.whereEqualTo("liker", AVUser.getCurrentUser());
            query.orderByDescending("updatedAt");
            query.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> list, AVException e) {
                    if (e == null) {
                        final List<String> faceIds = new ArrayList<>();
                        for (AVObject avObject : list) {
                            JSONObject jsonObject;
                            try {
                                // The face id is read from the JSON form of the included mergeFace
                                // pointer. A Likes record whose mergeFace cannot be read this way
                                // is skipped and its face never fetched.
                                jsonObject = avObject.toJSONObject().getJSONObject("mergeFace");
                                String faceId = jsonObject.getString("objectId");
                                faceIds.add(faceId);
                                AVObject.createWithoutData("MergeFace", faceId)
                                        .fetchInBackground(new GetCallback<AVObject>() {
                                            @Override
                                            public void done(AVObject avObject, AVException e) {
                                                if (e == null) {
                                                    addInLikeOrder(likedFaces, avObject, faceIds);
                                                    adapter.notifyDataSetChanged();
                                                } else {
                                                    e.printStackTrace();
                                                }
                                                // isIdle turns true when any single fetch ends, not
                                                // after all of them have ended.
                                                isIdle = true;
                                            }
                                        });
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    } else {
                        e.printStackTrace();
                        isIdle = true;
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_her_likes_face);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        GridLayoutManager layoutManager=new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(layoutManager);

        likedFaces.clear();
        loadLikedFaces();

        adapter = new FaceAdapter(likedFaces);
        recyclerView.setAdapter(adapter);
    }
}
