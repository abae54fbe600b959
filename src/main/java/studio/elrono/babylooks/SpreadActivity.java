/*
 * Shows a share screen whose three buttons send one bundled image through ShareUtil to QQ, to
 * WeChat friends or to WeChat Moments. Each button first checks that the target app is installed
 * and shows a toast if it is not. The QQ path also needs write-storage permission. Without it, the
 * click requests permission with code 3, and onRequestPermissionsResult finishes the share once
 * permission is granted.
 */
package studio.elrono.babylooks;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class SpreadActivity extends AppCompatActivity {

    /**
     * Decoded once in onCreate and reused by every share, including the one resumed after the
     * permission prompt.
     */
    Bitmap shareBitmap;
    Button qqShareButton;
    Button wechatFriendButton;
    Button wechatCircleButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spread);

        shareBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ai_share);

        qqShareButton = (Button)findViewById(R.id.share_to_qqf);
        wechatCircleButton = (Button)findViewById(R.id.share_to_mmc);
        wechatFriendButton = (Button)findViewById(R.id.share_to_mmf);

        qqShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ShareUtil.isQqInstalled(SpreadActivity.this)) {
                    // Sharing to QQ needs storage access first
                    if (ContextCompat.checkSelfPermission(SpreadActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // The share does not run now; it resumes in onRequestPermissionsResult
                        // under the same request code 3.
                        ActivityCompat.requestPermissions(SpreadActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                    } else {
                        ShareUtil.shareToQq(SpreadActivity.this, shareBitmap);
                    }
                }else{
                    Toast.makeText(SpreadActivity.this, "请先安装QQ哦", Toast.LENGTH_SHORT).show();
                }

            }
        });

        // WeChat shares go straight to ShareUtil without a permission check.
        wechatCircleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ShareUtil.isWeChatInstalled(SpreadActivity.this)) {
                    ShareUtil.shareToMoments(SpreadActivity.this, shareBitmap);
                }else{
                    Toast.makeText(SpreadActivity.this, "请先安装微信哦", Toast.LENGTH_SHORT).show();
                }
            }
        });

        wechatFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ShareUtil.isWeChatInstalled(SpreadActivity.this)) {
                    ShareUtil.shareToWeChat(SpreadActivity.this, shareBitmap);
                }else{
                    Toast.makeText(SpreadActivity.this, "请先安装微信哦", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only code 3 is handled; results for any other code are ignored.
        switch (requestCode) {
            case 3:
                // An empty result array, as from a cancelled prompt, counts as denied, the same as
                // an explicit refusal.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ShareUtil.shareToQq(SpreadActivity.this, shareBitmap);
                } else {
                    Toast.makeText(SpreadActivity.this, "You denied the permission", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
