/*
 * Lets the current user report an AiFace record. The screen offers a fixed list of reasons and a
 * description field. On submit it saves an Alert object that links the owner, the face and the
 * reporter. The owner and face ids come from the launching Intent and are read in onCreate after
 * initViews has bound the widgets.
 */
package studio.elrono.babylooks;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;

public class AlertActivity extends AppCompatActivity {
    Spinner reasonSpinner;
    EditText descriptionEditText;
    Button submitButton;

    String ownerId;
    String aiFaceId;

    private void initViews() {
        reasonSpinner = (Spinner) findViewById(R.id.spinner);
        descriptionEditText = (EditText) findViewById(R.id.edit_text);
        submitButton =  (Button) findViewById(R.id.button);

        final String[] reasons = {"反动","色情","侵权","骚扰","其他"};
        //将数组包装成ArrayAdapter对象
        ArrayAdapter<String> reasonAdapter= new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, reasons);
        //绑定spinner对象
        reasonSpinner.setAdapter(reasonAdapter);
        // Preselects the first reason so that getSelectedItem in the submit handler always has an
        // item to read.
        reasonSpinner.setSelection(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);
        initViews();
        Intent intent = getIntent();
        // Either extra is null if the launcher omits it; the ids are used only later, when the
        // submit handler builds references.
        ownerId = intent.getStringExtra("intent_data_userId");
        aiFaceId = intent.getStringExtra("intent_data_aiFaceId");
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an empty description is rejected; text made only of whitespace passes this
                // check.
                if(descriptionEditText.getText().length() == 0){
                    Toast.makeText(AlertActivity.this,"请输入描述",Toast.LENGTH_LONG).show();
                }else {
                    AVObject object = new AVObject("Alert");
                    object.put("reason",reasonSpinner.getSelectedItem().toString());
                    object.put("description",descriptionEditText.getText().toString());
                    // createWithoutData builds references from a class name and an id without
                    // fetching the objects.
                    object.put("owner", AVUser.createWithoutData("_User", ownerId));
                    object.put("aiFace", AVObject.createWithoutData("AiFace",aiFaceId));
                    object.put("reporter", AVUser.getCurrentUser());
                    // The save runs in the background. A null exception means success, which
                    // closes the screen; a failure is only printed and leaves the form open for
                    // another try.
                    object.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            if(e==null){
                                Toast.makeText(AlertActivity.this, "举报成功", Toast.LENGTH_LONG).show();
                                finish();
                            }else {
                                e.printStackTrace();
                            }
                        }
                    });

                }
            }
        });

    }
}
