/*
 * Checks that both fields are filled, then calls the cloud SDK in the background. Log-in uses
 * logInInBackground; sign-up builds a new AVUser and calls signUpInBackground. Each callback shows
 * a success toast and finishes, or shows the error text and stays open. The values used are read
 * from the fields at click time.
 */
package studio.elrono.babylooks;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.SignUpCallback;

/**
 * Log-in and sign-up with a username and a password. Either one sets the current user and closes
 * the screen on success.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Read afresh on each click, both by checkInput and by the calls it guards.
     */
    EditText usernameEdit;
    EditText passwordEdit;

    /**
     * Returns false and shows a toast when a field is empty.
     */
    private boolean checkInput() {
        // Only exactly empty text fails; a field of spaces passes.
        if (usernameEdit.getText().toString().equals("") || passwordEdit.getText().toString().equals("")) {
            Toast.makeText(LoginActivity.this, "用户名和密码不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        usernameEdit = (EditText) findViewById(R.id.username_edit);
        passwordEdit = (EditText) findViewById(R.id.password_edit);
        Button loginButton = (Button) findViewById(R.id.login_button);
        Button registerButton = (Button) findViewById(R.id.register_button);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless checkInput passes.
                if (checkInput()) {
                    AVUser.logInInBackground(usernameEdit.getText().toString(), passwordEdit.getText().toString(),
                            new LogInCallback<AVUser>() {
                                @Override
                                public void done(AVUser user, AVException e) {
                                    if (e == null) {
                                        Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                                        finish();
                                    } else {
                                        // The SDK's error message is shown as is, and the fields
                                        // keep their text for another try.
                                        Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkInput()) {
                    // A fresh AVUser on each click, carrying only the username and password.
                    AVUser user = new AVUser();
                    user.setUsername(usernameEdit.getText().toString());
                    user.setPassword(passwordEdit.getText().toString());
                    user.signUpInBackground(new SignUpCallback() {
                        @Override
                        public void done(AVException e) {
                            // On success the screen closes just as after a log-in.
                            if (e == null) {
                                Toast.makeText(LoginActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }
}
