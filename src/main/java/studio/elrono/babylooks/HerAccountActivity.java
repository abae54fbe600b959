/*
 * Shows another user's profile. It fetches that user's record by the id passed in the intent, then
 * fills the header with the avatar file and the username. The avatar download is a second, nested
 * background call that starts only after the user fetch succeeds. The two buttons forward the same
 * user id to the face-wall and liked-faces screens, whether or not the fetch has finished.
 */
package studio.elrono.babylooks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.GetDataCallback;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * 对方的用户信息界面
 *
 */

public class HerAccountActivity extends AppCompatActivity {

    Button faceWallButton;
    Button likesButton;
    Button nameButton;
    CircleImageView iconView;
    /**
     * Taken from the intent; both buttons pass it on unchanged.
     */
    String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_her_acount);

        iconView = (CircleImageView) findViewById(R.id.icon);
        nameButton = (Button) findViewById(R.id.login_register);
        faceWallButton = (Button) findViewById(R.id.button_her_face_wall);
        likesButton = (Button) findViewById(R.id.button_her_likes_face);

        //从intent中获取
        Intent intent = getIntent();
        userId = intent.getStringExtra("intent_data_userId");
        // Creates a reference to the "_User" record without loading it; fetchInBackground fills it
        // in and then calls back.
        AVObject object = AVObject.createWithoutData("_User", userId);
        object.fetchInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException e) {
                if (e == null) {
                    // When the user has no icon file, the default account icon is set explicitly.
                    if (avObject.getAVFile("userIcon") != null) {
                        avObject.getAVFile("userIcon").getDataInBackground(new GetDataCallback() {
                            @Override
                            public void done(byte[] bytes, AVException e) {
                                // A failed download keeps the layout's icon.
                                if (e == null) {
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                    iconView.setImageBitmap(bitmap);
                                } else {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        iconView.setImageResource(R.drawable.ic_account_circle_white_48dp);
                    }
                    // Set after any successful fetch, whether or not an icon exists.
                    nameButton.setText(avObject.getString("username"));
                } else {
                    // On fetch failure, the icon and name keep the layout's defaults.
                    e.printStackTrace();
                }
            }
        });

        faceWallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HerAccountActivity.this, HerFaceWallActivity.class);
                intent.putExtra("intent_data_userId", userId);
                startActivity(intent);
            }
        });

        likesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HerAccountActivity.this, HerLikesFaceActivity.class);
                intent.putExtra("intent_data_userId", userId);
                startActivity(intent);
            }
        });
    }
}
