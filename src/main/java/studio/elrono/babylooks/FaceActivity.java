/*
 * Shows one stored face picture at the position passed in the intent, taken from the static
 * FaceStoreActivity.faces list, and lets the user page through that list, open the current picture
 * in ScaleActivity, share it, or delete it. The index and currentBitmap fields are the shared
 * state. showPrevious, showNext and the delete handler all move index, decode that record's bytes
 * again into currentBitmap, and refresh the preview and the "n/total" counter. Sharing sends the
 * full decoded currentBitmap, while the view shows a copy scaled to MergeFragment.previewSize.
 * Deleting removes the database row and the list entry, and sets GlobalSettings.dataChanged so
 * FaceStoreActivity reloads when it resumes.
 */
package studio.elrono.babylooks;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 显示一个照片
 */

public class FaceActivity extends AppCompatActivity {

    ImageView pictureView;
    TextView countText;
    Button qqShareButton;
    Button wechatShareButton;
    Button momentsShareButton;
    Button deleteButton;
    /**
     * Full-size decode of the record being shown. It is kept so the share buttons and the
     * permission callback send the unscaled image rather than the on-screen preview.
     */
    Bitmap currentBitmap;
    /**
     * Position of the shown record in FaceStoreActivity.faces. Navigation and delete both read and
     * update it, so it must stay within 0..size-1 while the list is non-empty.
     */
    int index;
    String deleteSql;

    /**
     * Last navigation direction: showNext sets "right" and showPrevious sets "left". The delete
     * handler uses it to pick which neighbour to show. It starts as "right", so a delete before
     * any navigation keeps the same index.
     */
    String direction = "right";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face);

        //初始化控件
        pictureView = (ImageView) findViewById(R.id.picture2);
        countText = (TextView) findViewById(R.id.num_of_face);
        qqShareButton = (Button) findViewById(R.id.share_to_qqf2);
        wechatShareButton = (Button) findViewById(R.id.share_to_mmc2);
        momentsShareButton = (Button) findViewById(R.id.share_to_mmf2);
        deleteButton = (Button) findViewById(R.id.delete_face);
        Button scrollLeftButton = (Button) findViewById(R.id.scroll_left);
        Button scrollRightButton = (Button) findViewById(R.id.scroll_right);

        //从intent中获取显示的index并设置图片
        Intent intent = getIntent();
        // Defaults to 0 when no extra is given. The value must be a valid position in
        // FaceStoreActivity.faces, and that list must already be filled, or the get below throws.
        index = intent.getIntExtra("extra_data", 0);
        FaceRecord faceRecord = FaceStoreActivity.faces.get(index);
        currentBitmap = BitmapFactory.decodeByteArray(faceRecord.getPicture(), 0, faceRecord.getPicture().length);
        // Only the on-screen copy is scaled; currentBitmap stays full size for sharing.
        Bitmap bitmap = BitmapUtil.scaleBitmap(currentBitmap, MergeFragment.previewSize);
        pictureView.setImageBitmap(bitmap);
        // The counter is 1-based: index 0 of 5 records shows "1/5".
        countText.setText((index + 1) + "/" + FaceStoreActivity.faces.size());

        //图片的触摸监听器,处理了点击和左右滑动事件
        pictureView.setOnTouchListener(new View.OnTouchListener() {
            // These two fields persist across touch events. Both are set on ACTION_DOWN and lastX
            // follows ACTION_MOVE.
            float downX = 0.0f;
            float lastX = 0.0f;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        lastX = downX;
                        break;
                    case MotionEvent.ACTION_UP:
                        // A horizontal drag of more than 32 pixels in raw screen coordinates
                        // counts as a swipe. A finger moving from x=100 to x=150 gives +50, so the
                        // previous picture is shown. A drag within ±32, including a plain tap with
                        // no move, opens the zoom screen instead.
                        if (lastX - downX > 32.0f) {
                            //手指向右滑,显示上一张
                            showPrevious();
                        } else if (lastX - downX < -32.0f) {
                            //手指向左滑,显示下一张
                            showNext();
                        } else {
                            //启动缩放界面显示当前图片
                            Intent intent = new Intent(FaceActivity.this, ScaleActivity.class);
                            intent.putExtra("extra_data", index);
                            startActivity(intent);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        lastX = event.getRawX();
                        break;
                    default:
                        break;
                }
                // Returning true claims the gesture from ACTION_DOWN on. Without it the view would
                // not get the later MOVE and UP events that the swipe test relies on.
                return true;
            }
        });

        //向左滚动按钮
        scrollLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrevious();
            }
        });

        //向右滚动按钮
        scrollRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNext();
            }
        });

        //QQ分享按钮
        qqShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ShareUtil.isQqInstalled(FaceActivity.this)) {
                    // Storage write permission is checked only on the QQ path. If it is missing,
                    // the share waits for onRequestPermissionsResult under request code 3.
                    if (ContextCompat.checkSelfPermission(FaceActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(FaceActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                    } else {
                        ShareUtil.shareToQq(FaceActivity.this, currentBitmap);
                    }
                } else {
                    Toast.makeText(FaceActivity.this, "请先安装QQ哦", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //微信分享按钮
        wechatShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ShareUtil.isWeChatInstalled(FaceActivity.this)) {
                    // The WeChat and moments paths share straight away, with no storage permission
                    // check.
                    ShareUtil.shareToWeChat(FaceActivity.this, currentBitmap);
                } else {
                    Toast.makeText(FaceActivity.this, "请先安装微信哦", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //朋友圈分享按钮
        momentsShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ShareUtil.isWeChatInstalled(FaceActivity.this)) {
                    ShareUtil.shareToMoments(FaceActivity.this, currentBitmap);
                } else {
                    Toast.makeText(FaceActivity.this, "请先安装微信哦", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //删除按钮
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FaceActivity.this);
                builder.setTitle("宝宝长啥样");
                builder.setIcon(R.drawable.pic);
                builder.setMessage("确定删除照片吗？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(FaceActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                        //删除一张照片之后要标记需要刷新
                        GlobalSettings.dataChanged = true;
                        MainActivity.isPermissionAsked = true;

                        // Opens its own helper on the same database name and version that
                        // FaceStoreActivity uses, and closes it right after the delete.
                        DatabaseHelper dbHelper = new DatabaseHelper(FaceActivity.this, "BabyLooksStore.db", null, 2);
                        SQLiteDatabase database = dbHelper.getWritableDatabase();
                        FaceRecord faceRecord = FaceStoreActivity.faces.get(index);
                        // The row is matched by its date value rather than an id, so every Face
                        // row with that date is deleted, while only the single list entry at index
                        // is removed below.
                        deleteSql = "delete from Face where date = ?";
                        database.execSQL(deleteSql, new Object[]{faceRecord.getDate()});
                        dbHelper.close();
                        //如果删除没有照片了
                        FaceStoreActivity.faces.remove(index);
                        // With no records left, the placeholder image is shown and the share and
                        // delete buttons are hidden, since nothing remains for them to act on. The
                        // counter then reads "0/0".
                        if (FaceStoreActivity.faces.size() == 0) {
                            pictureView.setImageResource(R.drawable.pic);
                            countText.setText("0/" + FaceStoreActivity.faces.size());
                            qqShareButton.setVisibility(View.INVISIBLE);
                            wechatShareButton.setVisibility(View.INVISIBLE);
                            momentsShareButton.setVisibility(View.INVISIBLE);
                            deleteButton.setVisibility(View.INVISIBLE);
                        } else {
                            //删除一张照片之后刷新显示的图片
                            if (direction == "right") {
                                if (index == FaceStoreActivity.faces.size()) {
                                    index = FaceStoreActivity.faces.size() - 1;
                                }
                            } else {
                                if (index == 0) {
                                    index = 0;
                                } else {
                                    index -= 1;
                                }
                            }
                            FaceRecord faceRecord1 = FaceStoreActivity.faces.get(index);
                            currentBitmap = BitmapFactory.decodeByteArray(faceRecord1.getPicture(), 0, faceRecord1.getPicture().length);
                            Bitmap bitmap = BitmapUtil.scaleBitmap(currentBitmap, MergeFragment.previewSize);
                            pictureView.setImageBitmap(bitmap);
                            countText.setText((index + 1) + "/" + FaceStoreActivity.faces.size());

                        }
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
            }
        });
    }

    //显示前一张
    private void showPrevious() {
        // Does nothing at the first picture, so direction also stays unchanged.
        if (index > 0) {
            index--;
            FaceRecord faceRecord = FaceStoreActivity.faces.get(index);
            currentBitmap = BitmapFactory.decodeByteArray(faceRecord.getPicture(), 0, faceRecord.getPicture().length);
            Bitmap bitmap = BitmapUtil.scaleBitmap(currentBitmap, MergeFragment.previewSize);
            pictureView.setImageBitmap(bitmap);
            countText.setText((index + 1) + "/" + FaceStoreActivity.faces.size());
            direction = "left";
        }
    }

    //显示后一张
    private void showNext() {
        // Does nothing at the last picture; direction is updated only when the index actually
        // moves.
        if (index < FaceStoreActivity.faces.size() - 1) {
            index++;
            FaceRecord faceRecord = FaceStoreActivity.faces.get(index);
            currentBitmap = BitmapFactory.decodeByteArray(faceRecord.getPicture(), 0, faceRecord.getPicture().length);
            Bitmap bitmap = BitmapUtil.scaleBitmap(currentBitmap, MergeFragment.previewSize);
            pictureView.setImageBitmap(bitmap);
            countText.setText((index + 1) + "/" + FaceStoreActivity.faces.size());
            direction = "right";
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 3 matches the one used by the QQ share button. The share then uses whatever
        // currentBitmap holds when the callback arrives, which can differ from the picture shown
        // when the button was tapped.
        if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ShareUtil.shareToQq(FaceActivity.this, currentBitmap);
            } else {
                Toast.makeText(FaceActivity.this, "拒绝该权限，无法分享QQ哦", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
