/*
 * Collects a suggestion and an optional contact text and saves them in the background as a
 * "Suggestion" object, together with the current user. The static submitCount caps successful
 * submissions. Being static, it survives leaving and reopening this screen but resets when the
 * process restarts.
 */
package studio.elrono.babylooks;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;

public class FeedbackActivity extends AppCompatActivity {

    /**
     * Counts only successful saves. With the check submitCount > 2, three submissions are accepted
     * before further taps are refused.
     */
    public static int submitCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        final EditText suggestionText = (EditText) findViewById(R.id.edit_text_suggest);
        final EditText contactText = (EditText) findViewById(R.id.edit_text_contact);
        final Button submitButton = (Button) findViewById(R.id.button);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (submitCount > 2) {
                    Toast.makeText(FeedbackActivity.this, "您已提交了太多建议哦...", Toast.LENGTH_SHORT).show();
                } else {
                    // Only an exactly empty suggestion is rejected: whitespace-only text passes,
                    // and the contact field may be empty.
                    if (! suggestionText.getText().toString().equals("")) {
                        // Disabled until the save callback runs, so repeated taps cannot start
                        // parallel saves. The callback enables it again on both success and
                        // failure.
                        submitButton.setEnabled(false);
                        AVObject object = new AVObject("Suggestion");
                        object.put("suggestion", suggestionText.getText().toString());
                        object.put("contact", contactText.getText().toString());
                        object.put("owner", AVUser.getCurrentUser());
                        object.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(AVException e) {
                                if (e == null) {
                                    Toast.makeText(FeedbackActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                                    submitCount ++;
                                } else {
                                    // On failure the count is not increased, so a retry does not
                                    // use up the quota.
                                    Toast.makeText(FeedbackActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                                submitButton.setEnabled(true);
                            }
                        });
                    } else {
                        Toast.makeText(FeedbackActivity.this, "请填写您的建议哦...", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }
}
