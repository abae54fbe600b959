/*
 * Lists the comments on one record and lets a signed-in user add one. The id from the
 * "extra_data2" extra becomes a MergeFace pointer. loadComments queries Comments rows that point
 * at it, newest first with each commenter included, and refills the shared comments list that the
 * adapter displays. Sending saves a new Comments row with the text and the device IP, then reloads
 * the list and increments the record's comments counter. An ad banner is created in onCreate and
 * recycled in onDestroy.
 */
package studio.elrono.babylooks;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.SaveCallback;
import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.xiaomi.ad.common.pojo.AdType;

import java.util.ArrayList;
import java.util.List;

public class CommentActivity extends AppCompatActivity {
    /**
     * loadComments changes this list in place and then notifies the adapter, which was given this
     * same list in onCreate.
     */
    List<AVObject> comments = new ArrayList<>();
    AVObject mergeFace;
    RecyclerView commentList;
    CommentAdapter commentAdapter;
    private IAdWorker adWorker;

    /**
     * Replaces the list when the query returns, so the old comments stay shown until then and after
     * a failed query. commentAdapter must be set before the callback runs.
     */
    private void loadComments() {
        AVQuery<AVObject> query = new AVQuery<>("Comments");
        query.whereEqualTo("mergeFace", mergeFace);
        // Including "commenter" fetches each comment's author along with the row, so the adapter
        // can show author details without extra queries.
        query.include("commenter");
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    // Cleared only on success, so a failed query keeps the comments already shown.
                    comments.clear();
                    comments.addAll(list);
                    commentAdapter.notifyDataSetChanged();
                } else {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        // The banner follows the same steps as the detail screen: create the worker, add its view
        // on load, and log every failure.
        final ViewGroup bannerContainer = (ViewGroup) findViewById(R.id.container_banner);

        try {
            adWorker = AdWorkerFactory.getAdWorker(this, bannerContainer, new MimoAdListener() {
                @Override
                public void onAdClick() {
                    Log.e("AD-StandardNewsFeed", "onAdClick");
                }

                @Override
                public void onAdDismissed() {
                    Log.e("AD-StandardNewsFeed", "onAdDismissed");
                }

                @Override
                public void onAdFailed(String s) {
                    Log.e("AD-StandardNewsFeed", "onAdFailed");
                }

                @Override
                public void onAdLoaded(int i) {
                    Log.e("AD-StandardNewsFeed", "onAdLoaded");
                    try {
                        bannerContainer.addView(adWorker.updateAdView(null, 0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onAdPresent() {
                    Log.e("AD-StandardNewsFeed", "onAdPresent");
                }

                @Override
                public void onStimulateSuccess() {
                    Log.e("AD-StandardNewsFeed", "onStimulateSuccess");
                }
            }, AdType.AD_STANDARD_NEWSFEED);
            try {
                adWorker.recycle();
                adWorker.load("YOUR_MIMO_COMMENT_POSITION_ID");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        final Button sendButton = (Button) findViewById(R.id.button);
        final EditText editText = (EditText) findViewById(R.id.edit_text);
        // A pointer built only from the id, used as the query key, as the target of new comments
        // and for the counter increment.
        mergeFace = AVObject.createWithoutData("MergeFace", getIntent().getStringExtra("extra_data2"));

        commentList = (RecyclerView) findViewById(R.id.recycler_view);
        // A span count of 1 gives a single-column list.
        GridLayoutManager manager = new GridLayoutManager(this, 1);
        commentList.setLayoutManager(manager);
        loadComments();
        commentAdapter = new CommentAdapter(comments);
        commentList.setAdapter(commentAdapter);

        // Tapping the text field while signed out opens the login screen.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (AVUser.getCurrentUser() == null) {
                    startActivity(new Intent(CommentActivity.this, LoginActivity.class));
                }

            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AVUser.getCurrentUser() == null) {
                    startActivity(new Intent(CommentActivity.this, LoginActivity.class));
                } else {
                    // Only a length of zero is rejected, so text of only spaces, such as two
                    // spaces with length 2, is still sent.
                    if (editText.getText().toString().length() == 0) {
                        Toast.makeText(CommentActivity.this, "请输入内容哦", Toast.LENGTH_SHORT).show();
                    } else {
                        // Disabled to stop duplicate sends; it is enabled again in the final save
                        // callback on success and in the error branch on failure.
                        sendButton.setEnabled(false);
                        AVObject comment = new AVObject("Comments");
                        comment.put("mergeFace", mergeFace);
                        comment.put("commenter", AVUser.getCurrentUser());
                        comment.put("content", editText.getText().toString());
                        // The sender's IP address from NetworkUtil is stored with each comment.
                        comment.put("uploadIp", NetworkUtil.getIpAddress());
                        comment.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                if (e == null) {
                                    // The field is cleared, the list reloaded and the counter bumped
                                    // only after the comment saves.
                                    editText.setText("");
                                    // The counter uses an atomic increment, and the save result is
                                    // not checked, so the success toast appears either way.
                                    loadComments();
                                    mergeFace.increment("comments", 1);
                                    mergeFace.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(AVException e) {
                                            // Runs whether or not the counter save succeeded, so
                                            // the button always comes back after a saved comment.
                                            sendButton.setEnabled(true);
                                            Toast.makeText(CommentActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    // A failed save keeps the text for another try and says why.
                                    e.printStackTrace();
                                    sendButton.setEnabled(true);
                                    Toast.makeText(CommentActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // If creating the worker failed, adWorker is null and this throws; the exception is
            // caught and logged.
            adWorker.recycle();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
