/*
 * Shows the static layout activity_private and has no other behaviour.
 */
package studio.elrono.babylooks;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class PrivateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_private);
    }
}
