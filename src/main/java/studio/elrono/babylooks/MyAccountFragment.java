package studio.elrono.babylooks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.GetDataCallback;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * 我的: the current user's icon and name, and the buttons to the user's own screens.
 */
public class MyAccountFragment extends Fragment {

    View rootView;
    Button nameButton;
    CircleImageView iconView;

    /**
     * Shows the current user's name and icon, or the log-in label and the default icon when nobody
     * is logged in. Called whenever the tab shows, so a log-in made elsewhere appears here.
     */
    private void showUser() {
        AVUser user = AVUser.getCurrentUser();
        if (user == null) {
            iconView.setImageResource(R.drawable.ic_account_circle_grey600_48dp);
            nameButton.setText("登录/注册");
            return;
        }
        nameButton.setText(user.getUsername());
        // Without a userIcon file the default icon is set, so a previous user's icon does not
        // remain.
        if (user.getAVFile("userIcon") != null) {
            user.getAVFile("userIcon").getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] bytes, AVException e) {
                    // A null byte array without an error leaves the current icon unchanged.
                    if (e == null && bytes != null) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        iconView.setImageBitmap(bitmap);
                    } else if (e != null) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            iconView.setImageResource(R.drawable.ic_account_circle_grey600_48dp);
        }
    }

    /**
     * Makes the button open target. With needsLogin, LoginActivity opens instead while nobody is
     * logged in.
     */
    private void openOnClick(int buttonId, final Class<?> target, final boolean needsLogin) {
        // needsLogin is checked at tap time, so a later log-in or log-out takes effect without
        // rebinding.
        rootView.findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (needsLogin && AVUser.getCurrentUser() == null) {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                } else {
                    startActivity(new Intent(getActivity(), target));
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_account, container, false);

        iconView = rootView.findViewById(R.id.icon);
        nameButton = rootView.findViewById(R.id.login_register);

        nameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name opens the log-in screen only while nobody is logged in.
                if (AVUser.getCurrentUser() == null) {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
            }
        });

        // The library, feedback, spread and private screens open without a log-in. The cloud baby
        // and likes screens need one.
        openOnClick(R.id.button_face_store, FaceStoreActivity.class, false);
        openOnClick(R.id.button_my_cloud_baby, MyCloudBabyActivity.class, true);
        openOnClick(R.id.button_my_likes_face, MyLikesFaceActivity.class, true);
        openOnClick(R.id.button_feedback, FeedbackActivity.class, false);
        openOnClick(R.id.button_spread, SpreadActivity.class, false);
        openOnClick(R.id.button_private, PrivateActivity.class, false);

        showUser();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        showUser();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // rootView is null if this fires before onCreateView.
        if (!hidden && rootView != null) {
            showUser();
        }
    }
}
