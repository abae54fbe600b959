package studio.elrono.babylooks;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Shows one picture of the library full size, zoomable. A tap closes it.
 */
public class ScaleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scale);

        ScaleImageView scaleImageView = (ScaleImageView) findViewById(R.id.scale_image_view);
        // The index is a position in FaceStoreActivity.faces, as FaceActivity passes it.
        int index = getIntent().getIntExtra("extra_data", 0);
        // Without the extra, the first record is shown.
        FaceRecord faceRecord = FaceStoreActivity.faces.get(index);
        // Decoded at full size. ScaleImageView fits it to the view.
        scaleImageView.setImageBitmap(BitmapFactory.decodeByteArray(faceRecord.getPicture(), 0,
                faceRecord.getPicture().length));

        // A single tap closes the screen. Pinches and drags do not.
        scaleImageView.setOnMyClickListener(new ScaleImageView.OnMyClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
