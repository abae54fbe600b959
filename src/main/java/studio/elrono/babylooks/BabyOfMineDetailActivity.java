/*
 * Shows one MergeFace record, whose object id arrives in the "extra_data" intent extra, and lets
 * the current user share, delete, comment on, like or zoom its photo. onCreate fetches the record
 * with its owner and fills the owner icon, name, baby face picture, comment and like counts,
 * gender and creation time. The shared field mergeFace is the record pointer that the fetch, the
 * delete and the like queries all use. faceBitmap is filled by the image download and read by the
 * share buttons and the zoom overlay. liked records whether a Likes row exists for this user and
 * record; loadLikeState sets it on create and on resume. Liking or unliking writes a Likes row,
 * then adjusts the record's likes counter, and keeps the button disabled until that is done.
 */
package studio.elrono.babylooks;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.GetDataCallback;
import com.avos.avoscloud.GetFileCallback;
import com.avos.avoscloud.SaveCallback;
import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.xiaomi.ad.common.pojo.AdType;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class BabyOfMineDetailActivity extends AppCompatActivity {

    TextView usernameView;
    ImageView pictureView;
    CircleImageView userIcon;
    Button qqShareButton;
    Button momentsShareButton;
    Button wechatShareButton;
    Button deleteButton;
    Button commentButton;
    Button likeButton;
    TextView commentCountView;
    TextView likeCountView;
    FrameLayout scaleLayout;
    ScaleImageView scaleImageView;

    private TextView genderView;
    private TextView dateView;

    /**
     * Stays null until the full-size face download succeeds; the share buttons and the zoom
     * overlay pass it as it is, so tapping them before the download finishes passes null.
     */
    Bitmap faceBitmap;

    /**
     * Created in onCreate as a bare pointer from the intent id; the owner fetch fills its fields,
     * and the delete later reads the two file ids from those fields.
     */
    AVObject mergeFace;
    private ProgressBar progressBar;
    private IAdWorker adWorker;
    /**
     * Defaults to false. loadLikeState and the like and unlike callbacks set it, and it decides
     * which branch a tap on the like button takes.
     */
    boolean liked;

    /**
     * Queries Likes for rows that match both this record and the current user, and sets liked to
     * true when at least one row comes back. On a query error liked keeps its previous value, and
     * only the stack trace is printed.
     */
    void loadLikeState(){
        AVQuery<AVObject> query = new AVQuery<AVObject>("Likes");
        query.whereEqualTo("mergeFace", mergeFace);
        query.whereEqualTo("liker", AVUser.getCurrentUser());
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if(e==null){
                    liked=list.size()!=0;
                }else {
                    e.printStackTrace();
                }
                // Shown on success and on failure, so the button becomes usable again in either
                // case, with its icon taken from whatever liked now holds.
                likeButton.setVisibility(View.VISIBLE);
                updateLikeButton();
            }
        });
    }


    /**
     * Changes only the background drawable; the count text and the enabled state stay as they are.
     */
    void updateLikeButton() {
        if(liked){
            likeButton.setBackgroundResource(R.drawable.ic_liked);
        }else {
            likeButton.setBackgroundResource(R.drawable.ic_unliked);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baby_wall_detail);
        final ViewGroup bannerContainer = (ViewGroup) this.findViewById(R.id.container_banner);
        // The outer try keeps any failure in creating the ad worker from aborting onCreate,
        // because every view below is bound after this block.
        try{
            adWorker = AdWorkerFactory.getAdWorker(this, bannerContainer, new MimoAdListener() {
                @Override
                public void onAdPresent() {
                    Log.e("AD-StandardNewsFeed", "onAdPresent");
                }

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
                        // The ad view is added to the banner container only after the SDK reports
                        // a load, since updateAdView is asked for the view at that point.
                        bannerContainer.addView(adWorker.updateAdView(null, 0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStimulateSuccess() {
                    Log.e("AD-StandardNewsFeed", "onStimulateSuccess");
                }
            }, AdType.AD_STANDARD_NEWSFEED);
            // Recycles before loading. The inner try logs a failed load on its own, so a load
            // error does not also hide a successful worker creation.
            try {
                adWorker.recycle();
                adWorker.load("YOUR_MIMO_AD_POSITION_ID");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        usernameView=(TextView)findViewById(R.id.username);
        pictureView=(ImageView) findViewById(R.id.picture2);
        progressBar=(ProgressBar)findViewById(R.id.progress_bar);
        userIcon=(CircleImageView)findViewById(R.id.userIcon);
        qqShareButton=(Button)findViewById(R.id.share_to_qqf2);
        momentsShareButton=(Button)findViewById(R.id.share_to_mmf2);
        wechatShareButton=(Button)findViewById(R.id.share_to_mmc2);
        deleteButton=(Button)findViewById(R.id.delete_face);
        commentButton=(Button)findViewById(R.id.comment);
        likeButton=(Button)findViewById(R.id.like);
        commentCountView=(TextView)findViewById(R.id.text_comments);
        likeCountView=(TextView)findViewById(R.id.text_likes);
        genderView=(TextView)findViewById(R.id.text_tip1);
        dateView=(TextView)findViewById(R.id.text_tip2);

        // The progress bar stays up until the owner fetch callback hides it, whether that fetch
        // succeeds or fails.
        progressBar.setVisibility(View.VISIBLE);
        qqShareButton.setVisibility(View.VISIBLE);
        momentsShareButton.setVisibility(View.VISIBLE);
        wechatShareButton.setVisibility(View.VISIBLE);

        scaleLayout=(FrameLayout)findViewById(R.id.scale_liner_layout);
        scaleImageView=(ScaleImageView)findViewById(R.id.scale_image_view);

        // Builds a pointer from the id only; no network call happens until the fetch below.
        mergeFace=AVObject.createWithoutData("MergeFace",getIntent().getStringExtra("extra_data"));
        // Fetching with the "owner" key also brings back the owner user's fields, so the icon file
        // and username are available in the same callback.
        mergeFace.fetchInBackground("owner", new GetCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException e) {
                if(e==null){
                    // The owner icon is optional; when the user has no icon file, the default
                    // account drawable is shown instead of starting a download.
                    if(avObject.getAVUser("owner").getAVFile("userIcon")!=null) {
                        avObject.getAVUser("owner").getAVFile("userIcon").getDataInBackground(new GetDataCallback() {
                            @Override
                            public void done(byte[] bytes, AVException e) {
                                if (e == null) {
                                    userIcon.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                                } else {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }else {
                        userIcon.setImageResource(R.drawable.ic_account_circle_grey600_48dp);
                    }
                    usernameView.setText(avObject.getAVUser("owner").getUsername());

                    // The full-size face image, not the thumbnail, is decoded here, and that
                    // bitmap is the one later shared and zoomed.
                    avObject.getAVFile("faceImageBaby").getDataInBackground(new GetDataCallback() {
                        @Override
                        public void done(byte[] faceData, AVException e) {
                            if(e==null){
                                faceBitmap= BitmapFactory.decodeByteArray(faceData, 0, faceData.length);
                                pictureView.setImageBitmap(faceBitmap);
                            }else {
                                e.printStackTrace();
                            }
                        }
                    });
                    commentCountView.setText(String.valueOf(avObject.getInt("comments")));
                    likeCountView.setText(String.valueOf(avObject.getInt("likes")));
                    genderView.setText(String.valueOf(avObject.getString("gender")));
                    // The pattern gives year-month-day followed by hour:minute in 24-hour form.
                    SimpleDateFormat sf=new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
                    dateView.setText(sf.format(avObject.getCreatedAt()));
                    // Delete needs the file ids of the fetched photo, so it is offered only now.
                    deleteButton.setVisibility(View.VISIBLE);
                }else {
                    Toast.makeText(BabyOfMineDetailActivity.this,e.getMessage(),Toast.LENGTH_SHORT).show();
                }
                // Runs after both branches, so a failed fetch still removes the spinner, while the
                // delete button stays hidden.
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
        // Hidden until loadLikeState answers, so a tap cannot act on the default liked=false
        // before the real state is known.
        likeButton.setVisibility(View.INVISIBLE);
        loadLikeState();

        qqShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only QQ sharing asks for external storage write access. Request code 3 links
                // this call to onRequestPermissionsResult, which performs the share once the user
                // grants it.
                if(ShareUtil.isQqInstalled(BabyOfMineDetailActivity.this)){
                    if(ContextCompat.checkSelfPermission(BabyOfMineDetailActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
                        ActivityCompat.requestPermissions(BabyOfMineDetailActivity.this,new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},3);
                    }else {
                        ShareUtil.shareToQq(BabyOfMineDetailActivity.this, faceBitmap);
                    }
                }else {
                    Toast.makeText(BabyOfMineDetailActivity.this, "请先安装QQ哦", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Moments and WeChat sharing check only that WeChat is installed and ask for no
        // permission.
        momentsShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ShareUtil.isWeChatInstalled(BabyOfMineDetailActivity.this)){
                    ShareUtil.shareToMoments(BabyOfMineDetailActivity.this, faceBitmap);
                }else {
                    Toast.makeText(BabyOfMineDetailActivity.this, "请先安装微信哦", Toast.LENGTH_SHORT).show();
                }
            }
        });

        wechatShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ShareUtil.isWeChatInstalled(BabyOfMineDetailActivity.this)){
                    ShareUtil.shareToWeChat(BabyOfMineDetailActivity.this, faceBitmap);
                }else {
                    Toast.makeText(BabyOfMineDetailActivity.this, "请先安装微信哦", Toast.LENGTH_SHORT).show();
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is deleted until the positive button is pressed; the negative button
                // only closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(BabyOfMineDetailActivity.this);
                builder.setTitle("删除照片");
                builder.setIcon(R.drawable.pic);
                builder.setMessage("确定删除照片吗？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The share and delete buttons are hidden while the delete runs, so they
                        // cannot be pressed during it. They come back only if the record delete
                        // fails.
                        progressBar.setVisibility(View.VISIBLE);
                        qqShareButton.setVisibility(View.INVISIBLE);
                        momentsShareButton.setVisibility(View.INVISIBLE);
                        wechatShareButton.setVisibility(View.INVISIBLE);
                        deleteButton.setVisibility(View.INVISIBLE);
                        String faceId = mergeFace.getAVFile("faceImageBaby").getObjectId();
                        String faceIdCompressed = mergeFace.getAVFile("faceImageThumbnailBaby").getObjectId();
                        // The two file deletions do not report back: a failed lookup or delete is
                        // ignored. They run alongside the record delete, and finish() does not
                        // wait for them.
                        AVFile.withObjectIdInBackground(faceId, new GetFileCallback<AVFile>() {
                            @Override
                            public void done(AVFile file, AVException e) {
                                if (e == null) {
                                    file.deleteInBackground();
                                }
                            }
                        });
                        AVFile.withObjectIdInBackground(faceIdCompressed, new GetFileCallback<AVFile>() {
                            @Override
                            public void done(AVFile file, AVException e) {
                                if (e == null) {
                                    file.deleteInBackground();
                                }
                            }
                        });
                        // Only the record delete's result drives the screen: on success it sets
                        // the refresh flags and closes; on failure it restores the buttons and
                        // shows the error.
                        mergeFace.deleteInBackground(new DeleteCallback() {
                            public void done(AVException e) {
                                progressBar.setVisibility(View.INVISIBLE);
                                if (e != null) {
                                    // The row is still there: its buttons come back and the error is shown.
                                    qqShareButton.setVisibility(View.VISIBLE);
                                    momentsShareButton.setVisibility(View.VISIBLE);
                                    wechatShareButton.setVisibility(View.VISIBLE);
                                    deleteButton.setVisibility(View.VISIBLE);
                                    Toast.makeText(BabyOfMineDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // These static flags tell MainActivity to reload its lists. They
                                // are set only once the record is confirmed gone.
                                MainActivity.needRefresh = true;
                                MainActivity.wallNeedsRefresh = true;
                                Toast.makeText(BabyOfMineDetailActivity.this,"删除成功",Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            }
        });

        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The comment screen gets the same record id as this screen, under the key
                // "extra_data2".
                Intent intent=new Intent(BabyOfMineDetailActivity.this,CommentActivity.class);
                intent.putExtra("extra_data2", getIntent().getStringExtra("extra_data"));
                startActivity(intent);
            }
        });

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A user who is not logged in is sent to the login screen. liked is not touched
                // here; onResume re-queries it on return.
                if(AVUser.getCurrentUser()==null){
                    Intent intent=new Intent(BabyOfMineDetailActivity.this,LoginActivity.class);
                    startActivity(intent);
                }else {
                    // Disabled so a second tap cannot start a second write while this one is
                    // pending; every completion and error path below enables it again.
                    likeButton.setEnabled(false);
                    if(liked){
                        // Unliking looks up the user's Likes row again instead of keeping a
                        // reference to it, and deletes only the first match.
                        AVQuery<AVObject> query = new AVQuery<AVObject>("Likes");
                        query.whereEqualTo("mergeFace", mergeFace);
                        query.whereEqualTo("liker", AVUser.getCurrentUser());
                        query.findInBackground(new FindCallback<AVObject>() {
                            @Override
                            public void done(List<AVObject> list, AVException e) {
                                if(e==null){
                                    if (list.isEmpty()) {
                                        // The like is gone already, for example removed on another device.
                                        liked = false;
                                        updateLikeButton();
                                        likeButton.setEnabled(true);
                                        return;
                                    }
                                    AVObject like = list.get(0);
                                    like.deleteInBackground(new DeleteCallback() {
                                        @Override
                                        public void done(AVException e) {
                                            if (e == null) {
                                                Toast.makeText(BabyOfMineDetailActivity.this, "您取消了喜欢哦！", Toast.LENGTH_SHORT).show();
                                                liked = false;
                                                updateLikeButton();
                                                MainActivity.wallNeedsRefresh = true;
                                                MainActivity.needRefresh = true;
                                                // The shown count is adjusted from the text on
                                                // screen, for example "5" becomes "4". The server
                                                // counter is then sent a change of -1 rather than
                                                // the shown number.
                                                likeCountView.setText(String.valueOf(Integer.parseInt(likeCountView.getText().toString()) - 1));
                                                mergeFace.increment("likes",-1);
                                                // The button is enabled again once the counter save
                                                // returns, whatever its result; a failed counter
                                                // save leaves the shown count already changed.
                                                mergeFace.saveInBackground(new SaveCallback() {
                                                    @Override
                                                    public void done(AVException e) {
                                                        likeButton.setEnabled(true);
                                                    }
                                                });
                                            } else {
                                                e.printStackTrace();
                                                likeButton.setEnabled(true);
                                                Toast.makeText(BabyOfMineDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }else {
                                    e.printStackTrace();
                                    likeButton.setEnabled(true);
                                    Toast.makeText(BabyOfMineDetailActivity.this,e.getMessage(),Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }else {
                        // Liking creates a new Likes row that points to this record and the
                        // current user. The counter is raised only after that row is saved.
                        AVObject like=new AVObject("Likes");
                        like.put("mergeFace",mergeFace);
                        like.put("liker", AVUser.getCurrentUser());
                        like.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                if(e==null){
                                    Toast.makeText(BabyOfMineDetailActivity.this,"您喜欢了这张照片！",Toast.LENGTH_SHORT).show();
                                    liked=true;
                                    updateLikeButton();
                                    MainActivity.wallNeedsRefresh=true;MainActivity.needRefresh=true;
                                    // Mirrors the unlike path: "5" on screen becomes "6", and the
                                    // record receives a change of +1.
                                    likeCountView.setText(String.valueOf(Integer.parseInt(likeCountView.getText().toString()) + 1));
                                    mergeFace.increment("likes",1);
                                    mergeFace.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(AVException e) {
                                            likeButton.setEnabled(true);
                                        }
                                    });
                                }else {
                                    e.printStackTrace();
                                    likeButton.setEnabled(true);
                                    Toast.makeText(BabyOfMineDetailActivity.this,e.getMessage(),Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            }
        });

        pictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay shows the same bitmap as the detail picture, at a zoomable scale.
                scaleImageView.setImageBitmap(faceBitmap);
                scaleLayout.setVisibility(View.VISIBLE);
            }
        });

        scaleImageView.setOnMyClickListener(new ScaleImageView.OnMyClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the zoomed image only hides the overlay; the bitmap stays set in it.
                scaleLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // If creating the worker failed in onCreate, adWorker is null here, and the resulting
            // exception is caught and logged like any recycle error.
            adWorker.recycle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
        switch (requestCode){
            // Request code 3 is the QQ share request. grantResults can be empty when the request
            // is interrupted, so the length is checked before reading the first entry.
            case 3:if(grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){
                ShareUtil.shareToQq(BabyOfMineDetailActivity.this,faceBitmap);
            }else {
                Toast.makeText(BabyOfMineDetailActivity.this,"拒绝该权限，无法分享QQ哦",Toast.LENGTH_SHORT).show();
            }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so on first start the like state is queried
        // twice. Hiding the button again blocks taps until the newer answer arrives, which matters
        // after a return from login with a different user.
        likeButton.setVisibility(View.INVISIBLE);
        loadLikeState();

        // Refreshes only the comment count, which may have changed on the comment screen; the
        // other fields keep the values set in onCreate.
        mergeFace.fetchInBackground("owner", new GetCallback<AVObject>() {
            @Override
            public void done(AVObject mergeFace, AVException e) {
                if(e==null){
                    commentCountView.setText(String.valueOf(mergeFace.getInt("comments")));
                }else {
                    Toast.makeText(BabyOfMineDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
}
