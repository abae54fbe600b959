/*
 * Lets the user pick two gallery photos, scales each to a 600-pixel long side, and compares them
 * through the face match endpoint. onActivityResult fills firstBitmap or secondBitmap by request
 * code 1 or 2. The compare button calls compare only once both are set. compare builds the JSON
 * body and posts it on a worker thread. The raw reply travels in a Message to resultHandler, built
 * in onCreateView on the main thread, which parses the score, shows it and re-enables the button.
 */
package studio.elrono.babylooks;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.app.Activity.RESULT_OK;

/**
 * 相似度: two photos from the gallery are sent to the face service's match API, and the returned
 * score is shown as a percentage.
 */
public class CompareFaceFragment extends Fragment {
    View rootView;
    Button firstButton;
    Button secondButton;
    Button compareButton;
    ImageView firstPicture;
    ImageView secondPicture;
    TextView resultText;
    /**
     * firstBitmap and secondBitmap stay null until a photo decodes; the worker thread in compare
     * reads both.
     */
    private Bitmap firstBitmap = null;
    private Bitmap secondBitmap = null;
    /**
     * Built in onCreateView before any click can reach compare. The no-argument Handler runs
     * handleMessage on the main thread, where views may be changed.
     */
    private Handler resultHandler;//标识主线程

    /**
     * The request code, 1 or 2, tells onActivityResult which slot to fill.
     */
    private void pickImage(int requestCode) {
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("image/*");//选择所有图片
        startActivityForResult(intent, requestCode);//启动手机相册
    }

    private static String toBase64(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return Base64Util.encode(stream.toByteArray());
    }

    private void compare() {
        // Stays disabled until resultHandler handles the reply, so a second comparison can't start
        // while one runs.
        compareButton.setEnabled(false);
        resultText.setText("正在比对...");
        new Thread(new Runnable() {
            public void run() {
                Message msg = Message.obtain();
                try {
                    JSONArray images = new JSONArray();
                    // The endpoint gets a JSON array of two entries in pick order, each naming its
                    // image as BASE64 text.
                    images.put(new JSONObject().put("image", toBase64(firstBitmap)).put("image_type", "BASE64"));
                    images.put(new JSONObject().put("image", toBase64(secondBitmap)).put("image_type", "BASE64"));
                    msg.obj = HttpUtil.post(ApiConfig.baseUrl() + "/rest/2.0/face/v3/match",
                            ApiConfig.accessToken, "application/json", images.toString());
                } catch (Exception e) {
                    // A null result shows the failure text instead of leaving the screen waiting.
                    e.printStackTrace();
                }
                resultHandler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick changes nothing.
        if (resultCode != RESULT_OK) {
            return;
        }
        String imagePath;
        // From API 19 the path goes through document Uri parsing; older versions query the Uri
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            imagePath = BitmapUtil.getPathFromIntent(data, getActivity());
        } else {
            imagePath = BitmapUtil.getPathFromLegacyIntent(data, getActivity());
        }
        // An unresolved path and an undecodable file both end in the toast.
        Bitmap picked = imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
        if (picked == null) {
            Toast.makeText(getActivity(), "failed to get image", Toast.LENGTH_SHORT).show();
            return;
        }
        // A 3000x2000 photo is kept as 600x400, which also bounds the size of the request body.
        Bitmap bitmap = BitmapUtil.scaleBitmap(picked, 600);
        // Any other request code drops the bitmap.
        if (requestCode == 1) {
            firstBitmap = bitmap;
            firstPicture.setImageBitmap(bitmap);
        } else if (requestCode == 2) {
            secondBitmap = bitmap;
            secondPicture.setImageBitmap(bitmap);
        }
    }

    @SuppressLint("HandlerLeak")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_compare_face, container, false);
        // Called on every view creation, ahead of any compare, which sends ApiConfig.accessToken.
        ApiConfig.fetchAccessToken();
        firstButton = rootView.findViewById(R.id.button_first);
        secondButton = rootView.findViewById(R.id.button_second);
        compareButton = rootView.findViewById(R.id.button_compare);
        firstPicture = rootView.findViewById(R.id.picture);
        secondPicture = rootView.findViewById(R.id.picture2);
        resultText = rootView.findViewById(R.id.text_result);

        resultHandler = new Handler() {//线程运算遭遇handler
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // This default text stays when msg.obj is null, when the JSON doesn't parse, or
                // when error_msg isn't SUCCESS.
                String text = "比对失败，请换照片再试";
                try {
                    JSONObject resultObject = new JSONObject((String) msg.obj);
                    if ("SUCCESS".equals(resultObject.optString("error_msg"))) {
                        // One decimal and a percent sign, so a score of 87.36 shows as 87.4%.
                        double score = resultObject.getJSONObject("result").getDouble("score");
                        text = "相似度：" + String.format(Locale.CHINA, "%.1f%%", score);
                    }
                } catch (Exception e) {
                    e.printStackTrace();//无结果或json信息解析异常
                }
                resultText.setText(text);
                // Runs on every outcome, undoing the disable in compare.
                compareButton.setEnabled(true);
            }
        };

        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage(1);
            }
        });

        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage(2);
            }
        });

        compareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both slots must be filled; otherwise only a toast shows.
                if (firstBitmap != null && secondBitmap != null) {
                    compare();
                } else {
                    Toast.makeText(getActivity(), "请先把两张照片都选好哦", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return rootView;
    }
}
