/*
 * Shows one shared photo record, whose id arrives in the "extra_data" extra, with its owner,
 * image, counters and date, and lets the viewer like, comment, share, delete, report or zoom it.
 * onCreate sets up an ad banner, binds the views and fetches the record with its owner included.
 * It then calls loadLikeState, which looks up Likes rows for this record and the current user and
 * sets the shared liked flag before the like button is shown. The like listener creates or deletes
 * a Likes row, adjusts the shown count and the record's likes counter, and raises MainActivity's
 * static refresh flags. faceBitmap is filled by the image download and read by the share buttons,
 * the permission callback and the zoom overlay. onResume repeats the like lookup and refreshes
 * only the comment count.
 */
package studio.elrono.babylooks;

import android.Manifest;
import android.app.Dialog;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.DeleteCallback;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.GetDataCallback;
import com.avos.avoscloud.SaveCallback;
import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.xiaomi.ad.common.pojo.AdType;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class BabyWallDetailActivity extends AppCompatActivity {


    /**
     * Built anew on every tap of the report button; the dialog's own buttons read this field to
     * dismiss it.
     */
    Dialog alertDialog;
    View dialogView;
    /**
     * Null until the picture download succeeds; the share buttons, the permission callback and the
     * zoom overlay use whatever it holds at the moment they run.
     */
    Bitmap faceBitmap;

    Button shareQqButton;
    Button shareWechatButton;
    Button shareMomentsButton;
    Button deleteButton;
    LinearLayout userLayout;
    CircleImageView userIconView;
    ImageView pictureView;

    TextView username;
    Button commentButton;
    Button likeButton;
    TextView commentsText;
    TextView textLikes;
    private TextView genderText;
    private TextView dateText;
    private ProgressBar progressBar;
    Button alertButton;

    /**
     * A pointer built from the intent id. It is fetched for display, used as the key in Likes
     * queries and new Likes rows, and has its likes counter incremented.
     */
    AVObject mergeFace;
    /**
     * The owner's object id, null until the owner fetch returns; the account and report screens
     * receive whatever it holds when they are opened.
     */
    String userId;
    /**
     * Starts false and is set by loadLikeState and by the like and unlike callbacks; a tap reads
     * it to choose between creating a Likes row and deleting one.
     */
    boolean liked;
    /**
     * The zoom overlay: shown by tapping the picture and hidden by tapping the scalable image
     * inside it.
     */
    FrameLayout scaleLayout;
    ScaleImageView scaleImageView;
    private IAdWorker adWorker;

    /**
     * Any matching row counts as liked, so two duplicate rows give the same result as one.
     */
    void loadLikeState(){
        AVQuery<AVObject> query = new AVQuery<>("Likes");
        query.whereEqualTo("mergeFace",mergeFace);
        query.whereEqualTo("liker",AVUser.getCurrentUser());
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                if(e == null){
                    liked = avObjects.size() != 0;
                }else{
                    e.printStackTrace();
                }
                // Runs in both branches, so the button reappears even after a failed query,
                // showing the last known state.
                likeButton.setVisibility(View.VISIBLE);
                updateLikeButton();
            }
        });
    }
    /**
     * Only swaps the button background; the like count text is changed by the click callbacks, not
     * here.
     */
    void updateLikeButton() {
        if(liked){
            likeButton.setBackgroundResource(R.drawable.ic_liked);
        }else{
            likeButton.setBackgroundResource(R.drawable.ic_unliked);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baby_wall_detail);


        // The ad view is added to this container only once the ad reports it has loaded.
        final ViewGroup bannerContainer = (ViewGroup) findViewById(R.id.container_banner);
        try{
            adWorker = AdWorkerFactory.getAdWorker(this,bannerContainer, new MimoAdListener() {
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
                    try{
                        // The view returned by updateAdView is added here, and a failure is only
                        // logged, so the rest of the screen still works without an ad.
                        bannerContainer.addView(adWorker.updateAdView(null, 0));
                    }catch (Exception e){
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
            // The recycle and load calls have their own try. A load failure is logged here, while
            // a failure to create the worker falls to the outer catch and leaves adWorker null.
            try{
                adWorker.recycle();
                adWorker.load("YOUR_MIMO_DETAIL_POSITION_ID");
            }catch (Exception e){
                e.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        userLayout = (LinearLayout) findViewById(R.id.user_layout);
        username = (TextView) findViewById(R.id.username);
        pictureView = (ImageView)findViewById(R.id.picture2);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        userIconView = (CircleImageView)findViewById(R.id.userIcon);
        shareQqButton = (Button) findViewById(R.id.share_to_qqf2);
        shareWechatButton = (Button) findViewById(R.id.share_to_mmc2);
        shareMomentsButton = (Button) findViewById(R.id.share_to_mmf2);
        deleteButton = (Button) findViewById(R.id.delete_face);
        commentButton = (Button) findViewById(R.id.comment);
        likeButton = (Button) findViewById(R.id.like);
        alertButton = (Button) findViewById(R.id.alert_button);
        commentsText = (TextView) findViewById(R.id.text_comments);
        textLikes = (TextView) findViewById(R.id.text_likes);
        genderText = (TextView) findViewById(R.id.text_tip1);
        dateText = (TextView) findViewById(R.id.text_tip2);
        //刷新
        progressBar.setVisibility(View.VISIBLE);
        alertButton.setVisibility(View.VISIBLE);
        scaleLayout = (FrameLayout) findViewById(R.id.scale_liner_layout);
        scaleImageView = (ScaleImageView) findViewById(R.id.scale_image_view);
        //获取intent中mergeFace
        mergeFace = AVObject.createWithoutData("MergeFace",getIntent().getStringExtra("extra_data"));
        // Passing "owner" includes the owner user in the fetch, so the getAVUser("owner") calls
        // below can read its username, id and icon file.
        mergeFace.fetchInBackground("owner", new GetCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException e) {
                if(e == null){
                    // Owners without an icon file get the default account drawable; otherwise the
                    // icon bytes are downloaded and decoded in a second callback.
                    if(avObject.getAVUser("owner").getAVFile("userIcon")!=null){
                        avObject.getAVUser("owner").getAVFile("userIcon").getDataInBackground(new GetDataCallback() {
                            @Override
                            public void done(byte[] bytes, AVException e) {
                                if(e==null){
                                    userIconView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                                }else{
                                    e.printStackTrace();
                                }
                            }
                        });
                    }else{
                        userIconView.setImageResource(R.drawable.ic_account_circle_grey600_48dp);
                    }
                    username.setText(avObject.getAVUser("owner").getUsername());
                    userId = avObject.getAVUser("owner").getObjectId();
                    //查询图片内容
                    avObject.getAVFile("faceImageBaby").getDataInBackground(new GetDataCallback() {
                        @Override
                        public void done(byte[] bytes, AVException e) {
                            if(e==null){
                                // Kept in a field as well as shown, because sharing and zooming
                                // reuse the same bitmap.
                                faceBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                pictureView.setImageBitmap(faceBitmap);
                            }else{
                                e.printStackTrace();
                            }
                        }
                    });
                    commentsText.setText(String.valueOf(avObject.getInt("comments")));
                    textLikes.setText(String.valueOf(avObject.getInt("likes")));
                    genderText.setText(String.valueOf(avObject.getString("gender")));
                    // The pattern gives a dash-separated date followed by hours and minutes, with
                    // no seconds; numbers are formatted in the device's default time zone.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
                    dateText.setText(simpleDateFormat.format(avObject.getCreatedAt()));
                }else{
                    Toast.makeText(BabyWallDetailActivity.this,e.getMessage(),Toast.LENGTH_SHORT).show();
                }
                // Hidden after both success and failure of the record fetch. The image and icon
                // downloads started above may still be running.
                progressBar.setVisibility(View.INVISIBLE);
            }
        });

        // Hidden until loadLikeState knows whether the user already liked this photo, so the first
        // tap cannot take the wrong path.
        likeButton.setVisibility(View.INVISIBLE);
        loadLikeState();



        shareQqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the QQ path asks for storage write permission. Request code 3 is the case
                // onRequestPermissionsResult handles, and it repeats the share once permission is
                // granted.
                if(ShareUtil.isQqInstalled(BabyWallDetailActivity.this)){
                    if (ContextCompat.checkSelfPermission(BabyWallDetailActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(BabyWallDetailActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},3);
                    } else {
                        // Permission has already been granted
                        ShareUtil.shareToQq(BabyWallDetailActivity.this,faceBitmap);
                    }

                }else {
                    Toast.makeText(BabyWallDetailActivity.this,"请先安装QQ哦",Toast.LENGTH_SHORT).show();
                }
            }
        });
        shareWechatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The WeChat share is called directly, with no permission check.
                if(ShareUtil.isWeChatInstalled(BabyWallDetailActivity.this)){
                    ShareUtil.shareToWeChat(BabyWallDetailActivity.this,faceBitmap);
                }else {
                    Toast.makeText(BabyWallDetailActivity.this,"请先安装微信哦",Toast.LENGTH_SHORT).show();
                }
            }
        });
        shareMomentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ShareUtil.isWeChatInstalled(BabyWallDetailActivity.this)){
                    ShareUtil.shareToMoments(BabyWallDetailActivity.this,faceBitmap);
                }else {
                    Toast.makeText(BabyWallDetailActivity.this,"请先安装微信哦",Toast.LENGTH_SHORT).show();
                }
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion needs confirmation in a dialog. Cancelling does nothing and leaves the
                // screen as it is.
                AlertDialog.Builder builder = new AlertDialog.Builder(BabyWallDetailActivity.this);
                builder.setTitle("删除照片");
                builder.setIcon(R.drawable.pic);
                builder.setMessage("确定删除照片吗？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //确定，删除当前详情内容，返回主列表界面
                        progressBar.setVisibility(View.VISIBLE);
                        // The action buttons are hidden while the delete runs so they cannot be
                        // tapped again meanwhile.
                        shareQqButton.setVisibility(View.INVISIBLE);
                        shareWechatButton.setVisibility(View.INVISIBLE);
                        shareMomentsButton.setVisibility(View.INVISIBLE);
                        deleteButton.setVisibility(View.INVISIBLE);
                        mergeFace.deleteInBackground(new DeleteCallback() {
                            @Override
                            public void done(AVException e) {
                                progressBar.setVisibility(View.INVISIBLE);
                                if (e != null) {
                                    // The record is still there: its buttons come back and the error is shown.
                                    shareQqButton.setVisibility(View.VISIBLE);
                                    shareWechatButton.setVisibility(View.VISIBLE);
                                    shareMomentsButton.setVisibility(View.VISIBLE);
                                    deleteButton.setVisibility(View.VISIBLE);
                                    Toast.makeText(BabyWallDetailActivity.this,e.getMessage(),Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Both static flags are raised so MainActivity reloads its lists,
                                // and finish then returns to it.
                                MainActivity.wallNeedsRefresh = true;
                                MainActivity.needRefresh = true;
                                Toast.makeText(BabyWallDetailActivity.this,"删除成功",Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 取消不做操作
                    }
                });
                builder.create().show();
            }
        });

        userLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BabyWallDetailActivity.this,HerAccountActivity.class);
                intent.putExtra("intent_data_userId",userId);
                startActivity(intent);
            }
        });
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BabyWallDetailActivity.this,CommentActivity.class);
                // The same record id is forwarded under the "extra_data2" key that CommentActivity
                // reads.
                intent.putExtra("extra_data2",getIntent().getStringExtra("extra_data"));
                startActivity(intent);
            }
        });
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signed-out users are sent to the login screen; liked is not reloaded until
                // onResume runs again.
                if(AVUser.getCurrentUser() == null){
                    startActivity(new Intent(BabyWallDetailActivity.this,LoginActivity.class));
                }else{
                    // Disabled to block repeat taps while requests are in flight. Every success
                    // and failure path below enables it again.
                    likeButton.setEnabled(false);
                    if(liked){
                        // The Likes row is looked up again by record and user, because its object
                        // id is not kept from loadLikeState.
                        AVQuery<AVObject> query = new AVQuery<>("Likes");
                        query.whereEqualTo("mergeFace",mergeFace);
                        query.whereEqualTo("liker",AVUser.getCurrentUser());
                        query.findInBackground(new FindCallback<AVObject>() {
                            @Override
                            public void done(List<AVObject> avObjects, AVException e) {
                                if(e == null){
                                    if(avObjects.isEmpty()){
                                        // The like is gone already, for example removed on another device.
                                        liked = false;
                                        updateLikeButton();
                                        likeButton.setEnabled(true);
                                        return;
                                    }
                                    // This takes the first matching row. Extra duplicate rows are
                                    // left in place.
                                    avObjects.get(0).deleteInBackground(new DeleteCallback() {
                                        @Override
                                        public void done(AVException e) {
                                            if(e == null){
                                                Toast.makeText(BabyWallDetailActivity.this,"您取消了喜欢哦！",Toast.LENGTH_SHORT).show();
                                                liked = false;
                                                updateLikeButton();
                                                MainActivity.needRefresh = true;
                                                MainActivity.wallNeedsRefresh = true;
                                                // The shown count is worked out from its own text
                                                // rather than read back from the server, so "5"
                                                // becomes "4".
                                                textLikes.setText(String.valueOf(Integer.parseInt(textLikes.getText().toString()) - 1));
                                                // The record's counter is decreased and saved. The
                                                // save callback only re-enables the button, so a
                                                // failed save leaves the shown count changed anyway.
                                                mergeFace.increment("likes",-1);
                                                mergeFace.saveInBackground(new SaveCallback() {
                                                    @Override
                                                    public void done(AVException e) {
                                                        likeButton.setEnabled(true);
                                                    }
                                                });
                                            }else{
                                                e.printStackTrace();
                                                likeButton.setEnabled(true);
                                                Toast.makeText(BabyWallDetailActivity.this,e.getMessage(),Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }else{
                                    e.printStackTrace();
                                    likeButton.setEnabled(true);
                                    Toast.makeText(BabyWallDetailActivity.this,e.getMessage(),Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }else{
                        // A new Likes row links this record and the current user; the counter is
                        // raised only after the row saves.
                        AVObject like = new AVObject("Likes");
                        like.put("mergeFace",mergeFace);
                        like.put("liker",AVUser.getCurrentUser());
                        like.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                if(e == null){
                                    Toast.makeText(BabyWallDetailActivity.this,"您喜欢了这张照片！",Toast.LENGTH_SHORT).show();
                                    liked = true;
                                    updateLikeButton();
                                    MainActivity.needRefresh = true;
                                    MainActivity.wallNeedsRefresh = true;
                                    // As in the unlike path, the text is raised locally, so "4"
                                    // becomes "5".
                                    textLikes.setText(String.valueOf(Integer.parseInt(textLikes.getText().toString()) + 1));
                                    mergeFace.increment("likes",1);
                                    mergeFace.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(AVException e) {
                                            likeButton.setEnabled(true);
                                        }
                                    });
                                }else{
                                    e.printStackTrace();
                                    likeButton.setEnabled(true);
                                    Toast.makeText(BabyWallDetailActivity.this,e.getMessage(),Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            }
        });
        pictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay shows faceBitmap as it stands when tapped; before the download
                // finishes that is null.
                scaleImageView.setImageBitmap(faceBitmap);
                scaleLayout.setVisibility(View.VISIBLE);
            }
        });
        //监听图片点击
        scaleImageView.setOnMyClickListener(new ScaleImageView.OnMyClickListener() {
            @Override
            public void onClick(View view) {
                scaleLayout.setVisibility(View.INVISIBLE);
            }
        });

        // The report sheet is inflated again on every tap, and both of its options dismiss it
        // first.
        alertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //初始化弹窗
                alertDialog = new Dialog(BabyWallDetailActivity.this,R.style.ActionSheetDialogStyle);
                dialogView = LayoutInflater.from(BabyWallDetailActivity.this).inflate(R.layout.dialog_alert_layout,null);
                TextView alert = dialogView.findViewById(R.id.alert);
                TextView cancel = dialogView.findViewById(R.id.cancel);
                alert.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //进入举报页面。如果未登录，先跳登录页面。
                        alertDialog.dismiss();
                        if(AVUser.getCurrentUser() == null){
                            startActivity(new Intent(BabyWallDetailActivity.this,LoginActivity.class));
                        }else{
                            Intent intent = new Intent(BabyWallDetailActivity.this,AlertActivity.class);
                            // The report screen gets the record id under "intent_data_aiFaceId"
                            // along with the owner's id.
                            intent.putExtra("intent_data_aiFaceId",getIntent().getStringExtra("extra_data"));
                            intent.putExtra("intent_data_userId",userId);
                            startActivity(intent);
                        }
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setContentView(dialogView);
                Window dialogWindow = alertDialog.getWindow();
                // Anchored to the bottom of the screen like an action sheet, lifted by the y
                // offset set below.
                dialogWindow.setGravity(Gravity.BOTTOM);
                WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
                lp.y = 20; //设置Y轴偏移
                dialogWindow.setAttributes(lp);
                alertDialog.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // If the worker was never created, adWorker is null and this call throws; the
            // exception is caught and logged, as in onCreate.
            adWorker.recycle();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On grant, the bitmap is shared as it stands now, which can be null if the
                    // download has not finished.
                    ShareUtil.shareToQq(BabyWallDetailActivity.this,faceBitmap);
                } else {
                    Toast.makeText(BabyWallDetailActivity.this,"拒绝该权限，无法分享QQ哦", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The button is hidden again until the like state reloads, because it may have changed on
        // another screen.
        likeButton.setVisibility(View.INVISIBLE);
        loadLikeState();
        mergeFace.fetchInBackground("owner", new GetCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException e) {
                if(e == null){
                    commentsText.setText(String.valueOf(avObject.getInt("comments")));
                }else{
                    Toast.makeText(BabyWallDetailActivity.this,e.getMessage(),Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
