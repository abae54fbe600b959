/*
 * Lets the user supply a father photo and a mother photo from the camera or the gallery, then
 * builds a baby picture through two chained calls to a remote face-merge endpoint, and offers
 * sharing, a local SQLite save and a cloud upload of the result. Pressing merge decodes a random
 * bundled template of the chosen gender; mergeFarther posts that template with the father image,
 * and its handler passes the returned image to mergeMother as the new template. Only mergeMother's
 * success sets merged and shows the action buttons. Photos arrive in onActivityResult under
 * request codes 1, 2, 4 and 5, which are the same numbers used for the permission requests handled
 * in onRequestPermissionsResult, where code 3 gates the QQ share. The flags merged, saved and
 * uploaded block repeat actions, and mergedBitmap is shared between click handlers, worker threads
 * and the result handlers.
 */
package studio.elrono.babylooks;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVACL;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import static android.app.Activity.RESULT_OK;
import static studio.elrono.babylooks.GlobalSettings.dataChanged;
import static studio.elrono.babylooks.GlobalSettings.fartherMergeDegree;
import static studio.elrono.babylooks.GlobalSettings.maxSize;
import static studio.elrono.babylooks.GlobalSettings.motherMergeDegree;

/**
 * A fragment containing merge function.
 */

public class MergeFragment extends Fragment {
    /**
     * Most recent full-resolution photo, decoded and copied into a mutable ARGB_8888 bitmap; the
     * smaller father and mother bitmaps are scaled from it, and the gallery branches recycle the
     * old one before decoding a new one.
     */
    public static Bitmap pickedBitmap;
    /**
     * Set in onCreateView. mergeSize (600) is the size used for the images sent to and received
     * from the merge service, and previewSize is half the screen width, used for the three
     * on-screen thumbnails.
     */
    static int screenWidth;
    static int mergeSize;
    static int previewSize;
    View rootView;
    Button fartherButton;
    Button motherButton;
    Button mergeButton;
    Spinner genderSpinner;
    Button shareQqButton;
    Button shareWeChatButton;
    Button shareMomentsButton;
    Button storeButton;
    Button uploadButton;
    String gender;
    private Dialog fartherDialog;
    private Dialog motherDialog;
    private File photoFile;
    private Uri photoUri;
    private Bitmap fartherBitmap = null;
    private Bitmap motherBitmap = null;
    private Bitmap mergedBitmap;
    private ImageView fartherPicture;
    private ImageView motherPicture;
    private ImageView mergedPicture;
    private LinearLayout scaleLayout;
    private ScaleImageView scaleImageView;
    private TextView statusText;
    private ProgressBar progressBar;
    private View fartherDialogView;
    private View motherDialogView;
    private TextView fartherChoosePhoto;
    private TextView fartherTakePhoto;
    private TextView motherChoosePhoto;
    private TextView motherTakePhoto;
    /**
     * Drawable ids of the bundled templates, filled in onCreateView; the merge button picks one
     * entry at random with Random.nextInt(length), so adding an id to either array makes it
     * eligible without other changes.
     */
    private int[] boyImageIds;
    private int[] girlImageIds;
    /**
     * True only after both merge steps succeed; it gates sharing, storing and the full-screen
     * view, and is cleared at the start of each new merge.
     */
    private boolean merged;
    /**
     * Stops the same merged result from being inserted into the local database twice; reset to
     * false by each successful merge.
     */
    private boolean saved;
    private AVObject cloudObject;
    /**
     * Replaced by each merge step before its worker thread starts; the worker posts its response
     * string to whichever handler is current when the request finishes.
     */
    private Handler resultHandler = null;//标识主线程
    /**
     * Set only when a cloud save succeeds and reset by each successful merge, so each result can
     * be uploaded once.
     */
    boolean uploaded = false;
    /**
     * Request code 2 routes the gallery result to the father branch of onActivityResult.
     */
    private void pickFartherImage() {
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("image/*");//选择所有图片
        startActivityForResult(intent, 2);//启动手机相册
    }

    /**
     * First merge step, run on the main thread from the merge button: shows the progress bar,
     * hides the result actions and disables the pick and merge buttons, then posts the current
     * template (mergedBitmap) with the father face on a worker thread. On success its handler
     * keeps the buttons disabled and hands over to mergeMother; on any failure it restores the
     * buttons and stops.
     */
    @SuppressLint("HandlerLeak")
    private void mergeFarther(final Bitmap farther) {
        // Cleared first so that sharing, storing and the zoom view refuse the old result while a
        // new one is being built.
        merged = false;//先设置merged为false
        progressBar.setVisibility(View.VISIBLE);
        statusText.setText("正在合成爸爸样貌...");
        hideActions();
        disableButtons();//禁用合成按钮以防误操作
        Thread worker = new Thread(new Runnable() {
            public void run() {
                try {
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    // At this point mergedBitmap holds the randomly chosen template scaled to
                    // maxSize; it is sent as a JPEG at quality 100, then Base64-encoded with
                    // Base64Util.
                    mergedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteStream);
                    byte[] byteArray = byteStream.toByteArray();
                    String image1 = Base64Util.encode(byteArray);
                    //再将爸爸样貌图片转成BASE64码
                    ByteArrayOutputStream byteStream2 = new ByteArrayOutputStream();
                    farther.compress(Bitmap.CompressFormat.JPEG, 100, byteStream2);
                    byte[] byteArray2 = byteStream2.toByteArray();
                    String image2 = Base64Util.encode(byteArray2);
                    // Request body: image_template carries the template, image_target carries the
                    // face to blend in, both as BASE64 with quality_control NONE, plus
                    // merge_degree.
                    Map<String, Object> interParam = new HashMap<>();
                    Map<String, String> webParam = new HashMap<>();//构建数据参数
                    webParam.put("image", image1);
                    webParam.put("image_type", "BASE64");
                    webParam.put("quality_control", "NONE");
                    interParam.put("image_template", webParam);
                    Map<String, String> webParam2 = new HashMap<>();
                    webParam2.put("image", image2);
                    webParam2.put("image_type", "BASE64");
                    webParam2.put("quality_control", "NONE");
                    interParam.put("image_target", webParam2);
                    // The degree comes from GlobalSettings and is reset to NORMAL each time
                    // onCreateView runs.
                    interParam.put("merge_degree", fartherMergeDegree);
                    String params = JsonUtil.toJson(interParam);
                    // HttpUtil.post blocks until the response arrives, which is why the request
                    // runs on this worker thread rather than in the click handler.
                    String json = HttpUtil.post(ApiConfig.baseUrl() + "/rest/2.0/face/v1/merge",
                            ApiConfig.accessToken, "application/json", params);
                    // Only the raw response string crosses to the main thread; all parsing and
                    // view updates happen in the handler.
                    Message msg = Message.obtain();
                    msg.obj = json;
                    resultHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception sends an empty string. For example, a network error posts "",
                    // new JSONObject("") throws JSONException, and the handler takes its failure
                    // branch, re-enabling the buttons instead of leaving them locked.
                    resultHandler.sendMessage(resultHandler.obtainMessage(0, ""));//请求失败也要通知主线程结束合成
                }
            }
        });//对运算过程进行线程化
        // Created on the main thread with no explicit Looper, so it is bound to the main looper
        // and handleMessage may touch views.
        resultHandler = new Handler() {//线程运算遭遇handler
            @Override
            public void handleMessage(Message msg) {//执行此函数获取运算结果
                super.handleMessage(msg);
                String result = (String) msg.obj;
                try {
                    // A response without error_msg, or a non-JSON body, also throws JSONException
                    // and ends in the same failure handling as a reported error.
                    JSONObject resultObject = new JSONObject(result);//json信息解析自动获得合成的对象
                    String errorMsg = resultObject.getString("error_msg");
                    // Only the exact text SUCCESS continues; any other error_msg is treated as a
                    // failed merge.
                    if (errorMsg.equals("SUCCESS")) {
                        JSONObject subObject = resultObject.getJSONObject("result");
                        String mergeImage = subObject.getString("merge_image");
                        byte[] bitArray = Base64.decode(mergeImage, Base64.DEFAULT);
                        Bitmap bitBuffer = BitmapFactory.decodeByteArray(bitArray, 0, bitArray.length);
                        // The returned face becomes the new mergedBitmap at mergeSize, so the
                        // mother step uses the father-merged result as its template rather than
                        // the original drawable.
                        mergedBitmap = BitmapUtil.scaleBitmap(bitBuffer, mergeSize);
                        // The preview is scaled from the same decoded buffer, so the on-screen
                        // thumbnail and mergedBitmap show the same image at two sizes.
                        Bitmap previewBitmap = BitmapUtil.scaleBitmap(bitBuffer, previewSize);
                        mergedPicture.setImageBitmap(previewBitmap);
                        // Chains the second step. mergeMother replaces resultHandler, and the
                        // progress bar and disabled buttons stay as they are until its handler
                        // finishes.
                        mergeMother(motherBitmap);//合成父亲样貌后再合成母亲样貌
                    } else {
                        // Father step failed: the mother step is skipped, merged stays false and
                        // the result actions stay hidden.
                        statusText.setText(R.string.merge_failed);
                        progressBar.setVisibility(View.INVISIBLE);
                        enableButtons();
                        mergeButton.setText("合成宝宝照片");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();//捕捉json信息解析异常
                    statusText.setText(R.string.merge_failed);
                    progressBar.setVisibility(View.INVISIBLE);
                    enableButtons();
                    mergeButton.setText("合成宝宝照片");
                }
            }
        };
        // The handler must be assigned first because the worker reads the resultHandler field;
        // starting earlier could post to a null or previous handler.
        worker.start();//handler就绪后再启动线程
    }

    private void pickMotherImage() {
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("image/*");
        startActivityForResult(intent, 5);
    }

    /**
     * Second merge step, called only from mergeFarther's success handler on the main thread; it
     * does not repeat the busy-state setup because the first step already did it.
     */
    @SuppressLint("HandlerLeak")
    private void mergeMother(final Bitmap mother) {
        statusText.setText("正在合成妈妈样貌...");
        Thread worker = new Thread(new Runnable() {//下面是一个耗时运算类
            public void run() {
                try {
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    // mergedBitmap now holds the father-merged result at mergeSize and serves as
                    // this request's template.
                    mergedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteStream);
                    byte[] byteArray = byteStream.toByteArray();
                    String image1 = Base64Util.encode(byteArray);
                    //先选取妈妈样貌图片文件并且转成BASE64码编译
                    ByteArrayOutputStream byteStream2 = new ByteArrayOutputStream();
                    mother.compress(Bitmap.CompressFormat.JPEG, 100, byteStream2);
                    byte[] byteArray2 = byteStream2.toByteArray();
                    String image2 = Base64Util.encode(byteArray2);
                    Map<String, Object> interParam = new HashMap<>();
                    Map<String, String> webParam = new HashMap<>();//构建数据参数
                    webParam.put("image", image1);
                    webParam.put("image_type", "BASE64");
                    webParam.put("quality_control", "NONE");
                    interParam.put("image_template", webParam);
                    Map<String, String> webParam2 = new HashMap<>();
                    webParam2.put("image", image2);
                    webParam2.put("image_type", "BASE64");
                    webParam2.put("quality_control", "NONE");
                    interParam.put("image_target", webParam2);
                    // Uses motherMergeDegree, so the two parents can be blended with different
                    // strengths through GlobalSettings.
                    interParam.put("merge_degree", motherMergeDegree);
                    String params = JsonUtil.toJson(interParam);
                    String json = HttpUtil.post(ApiConfig.baseUrl() + "/rest/2.0/face/v1/merge",
                            ApiConfig.accessToken, "application/json", params);
                    Message msg = Message.obtain();
                    msg.obj = json;
                    resultHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                    resultHandler.sendMessage(resultHandler.obtainMessage(0, ""));//请求失败也要通知主线程结束合成
                }
            }
        });//对运算过程进行线程化
        // Final handler of the chain. Success or failure, it always clears the progress bar and
        // re-enables the buttons at the end.
        resultHandler = new Handler() {//线程运算遭遇handler
            @Override
            public void handleMessage(Message msg) {//执行此函数获取运算结果
                super.handleMessage(msg);
                String result = (String) msg.obj;
                try {
                    JSONObject resultObject = new JSONObject(result);//json信息解析自动获得合成的对象
                    String errorMsg = resultObject.getString("error_msg");
                    // Success publishes the finished baby image: merged becomes true, and saved
                    // and uploaded are reset so the new result can be stored and uploaded once
                    // each.
                    if (errorMsg.equals("SUCCESS")) {
                        JSONObject subObject = resultObject.getJSONObject("result");
                        String mergeImage = subObject.getString("merge_image");
                        byte[] bitArray = Base64.decode(mergeImage, Base64.DEFAULT);
                        Bitmap bitBuffer = BitmapFactory.decodeByteArray(bitArray, 0, bitArray.length);
                        mergedBitmap = BitmapUtil.scaleBitmap(bitBuffer, mergeSize);
                        Bitmap previewBitmap = BitmapUtil.scaleBitmap(bitBuffer, previewSize);
                        mergedPicture.setImageBitmap(previewBitmap);
                        statusText.setText("合成成功！");
                        merged = true;
                        uploaded = false;
                        saved = false;
                        showActions();
                    } else {
                        // On failure merged stays false, so the preview may show the father-only
                        // image while sharing and storing remain blocked.
                        statusText.setText(R.string.merge_failed);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();//捕捉json信息解析异常
                    statusText.setText(R.string.merge_failed);
                }
                // Shared clean-up for both outcomes, placed after the try block so it also runs
                // after a JSONException.
                progressBar.setVisibility(View.INVISIBLE);
                enableButtons();
                mergeButton.setText("合成宝宝照片");
            }
        };
        // Same order as in mergeFarther: the field is assigned before the worker can read it.
        worker.start();//handler就绪后再启动线程
    }

    /**
     * Launches the camera to write the full-size picture into photoFile, which onCreateView
     * recreates empty; request code 1 sends the result to the father camera branch.
     */
    private void takeFartherPhoto() {
        // From API 24 a file URI passed to another app throws, so a FileProvider content URI is
        // used; the authority string must match the provider declared for the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoUri = FileProvider.getUriForFile(getActivity(),"studio.elrono.babylooks.fileprovider", photoFile);
        } else {
            photoUri = Uri.fromFile(photoFile);
        }
        // The camera writes to EXTRA_OUTPUT instead of returning the image in the result intent,
        // which is why onActivityResult reads photoUri.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, 1);
    }

    /**
     * Mother counterpart using request code 4. It shares photoFile and photoUri with the father
     * capture, so a newer capture overwrites the file and URI of an earlier one.
     */
    private void takeMotherPhoto() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoUri = FileProvider.getUriForFile(getActivity(),"studio.elrono.babylooks.fileprovider", photoFile);
        } else {
            photoUri = Uri.fromFile(photoFile);
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, 4);
    }

    /**
     * Hides the share, store and upload actions while a merge or upload is running.
     */
    private void hideActions() {//集中处理不可显示选项
        shareQqButton.setVisibility(View.INVISIBLE);
        shareWeChatButton.setVisibility(View.INVISIBLE);
        shareMomentsButton.setVisibility(View.INVISIBLE);
        storeButton.setVisibility(View.INVISIBLE);
        uploadButton.setVisibility(View.INVISIBLE);
    }

    private void showActions() {//集中显示选项
        shareQqButton.setVisibility(View.VISIBLE);
        shareWeChatButton.setVisibility(View.VISIBLE);
        shareMomentsButton.setVisibility(View.VISIBLE);
        storeButton.setVisibility(View.VISIBLE);
        uploadButton.setVisibility(View.VISIBLE);
    }

    /**
     * Prevents picking new photos or starting another merge while a merge request is in flight;
     * enableButtons reverses it.
     */
    private void disableButtons() {
        fartherButton.setEnabled(false);
        motherButton.setEnabled(false);
        mergeButton.setEnabled(false);
    }

    private void enableButtons() {
        fartherButton.setEnabled(true);
        motherButton.setEnabled(true);
        mergeButton.setEnabled(true);
    }

    /**
     * Handles returns from the camera and the gallery; results other than RESULT_OK are ignored,
     * so a cancelled pick keeps the previous photo. Codes 1 and 2 fill the father slot and codes 4
     * and 5 the mother slot.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String imagePath;
        Bitmap bitmap;
        // The codes match the startActivityForResult calls: 1 father camera, 2 father gallery, 4
        // mother camera, 5 mother gallery.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    try (InputStream photoStream = getActivity().getContentResolver().openInputStream(photoUri)) {
                        // The camera returns no image data, so the picture is read back through
                        // photoUri; copy() turns the decoded bitmap into a mutable ARGB_8888 one.
                        pickedBitmap = BitmapFactory.decodeStream(photoStream).copy(Bitmap.Config.ARGB_8888, true);//生成可编辑Bitmap
                        // Two derivatives of one photo: the mergeSize version is what gets sent
                        // for merging, and the previewSize version is only for display.
                        fartherBitmap = BitmapUtil.scaleBitmap(pickedBitmap, mergeSize);
                        Bitmap previewBitmap = BitmapUtil.scaleBitmap(pickedBitmap, previewSize);
                        fartherPicture.setImageBitmap(previewBitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    // Releases the pixels of the previous full-resolution photo before a new one
                    // replaces the static reference.
                    if (pickedBitmap != null) {
                        pickedBitmap.recycle();
                    }
                    // Picks a path-resolving helper by platform level, since gallery results from
                    // KitKat on may come back as document URIs.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        imagePath = BitmapUtil.getPathFromIntent(data, getActivity());
                    } else {
                        imagePath = BitmapUtil.getPathFromLegacyIntent(data, getActivity());
                    }
                    // When no file path can be resolved, a toast is shown and the slot keeps its
                    // previous photo.
                    if (imagePath != null) {
                        pickedBitmap = BitmapFactory.decodeFile(imagePath).copy(Bitmap.Config.ARGB_8888, true);
                        fartherBitmap = BitmapUtil.scaleBitmap(pickedBitmap, mergeSize);
                        bitmap = BitmapUtil.scaleBitmap(pickedBitmap, previewSize);
                        fartherPicture.setImageBitmap(bitmap);
                    } else {
                        Toast.makeText(getActivity(),
                                "failed to get image", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // Mother camera result: the same steps as code 1, writing to motherBitmap and
            // motherPicture.
            case 4:
                if (resultCode == RESULT_OK) {
                    try (InputStream photoStream = getActivity().getContentResolver().openInputStream(photoUri)) {
                        pickedBitmap = BitmapFactory.decodeStream(photoStream).copy(Bitmap.Config.ARGB_8888, true);
                        motherBitmap = BitmapUtil.scaleBitmap(pickedBitmap, mergeSize);
                        Bitmap previewBitmap = BitmapUtil.scaleBitmap(pickedBitmap, previewSize);
                        motherPicture.setImageBitmap(previewBitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Mother gallery result: the same steps as code 2, writing to motherBitmap and
            // motherPicture.
            case 5:
                if (resultCode == RESULT_OK) {
                    if (pickedBitmap != null) {
                        pickedBitmap.recycle();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        imagePath = BitmapUtil.getPathFromIntent(data, getActivity());
                    } else {
                        imagePath = BitmapUtil.getPathFromLegacyIntent(data, getActivity());
                    }
                    if (imagePath != null) {
                        pickedBitmap = BitmapFactory.decodeFile(imagePath).copy(Bitmap.Config.ARGB_8888, true);
                        motherBitmap = BitmapUtil.scaleBitmap(pickedBitmap, mergeSize);
                        bitmap = BitmapUtil.scaleBitmap(pickedBitmap, previewSize);
                        motherPicture.setImageBitmap(bitmap);
                    } else {
                        Toast.makeText(getActivity(),
                                "failed to get image", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Inflates the layout, resets the sizes and the shared GlobalSettings values, starts fetching
     * the access token, recreates the camera file and wires every click handler before returning
     * the view.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_merge, container, false);
        // Seven boy templates; the merge button picks one with nextInt(7).
        boyImageIds = new int[]{
                R.drawable.b01, R.drawable.b02, R.drawable.b03,
                R.drawable.b04, R.drawable.b05, R.drawable.b06,
                R.drawable.b07};
        // Eighteen girl templates; the merge button picks one with nextInt(18).
        girlImageIds = new int[]{
                R.drawable.g01, R.drawable.g02, R.drawable.g03,
                R.drawable.g04, R.drawable.g05, R.drawable.g06,
                R.drawable.g07, R.drawable.g08, R.drawable.g09,
                R.drawable.g11, R.drawable.g12, R.drawable.g13,
                R.drawable.g14, R.drawable.g15, R.drawable.g16,
                R.drawable.g17, R.drawable.g18, R.drawable.g19};
        // For example, a 1080-pixel-wide screen gives previewSize 540, so each thumbnail is scaled
        // with half the screen width.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        previewSize = screenWidth / 2;
        mergeSize = 600;
        // maxSize lives in GlobalSettings and is set to 1024 here; it is used to scale the
        // drawable template before the first merge request.
        maxSize = 1024;
        merged = false;
        saved = false;
        // Both degrees are reset to NORMAL on every view creation, overwriting any value set
        // earlier in GlobalSettings.
        fartherMergeDegree = "NORMAL";
        motherMergeDegree = "NORMAL";//默认融合度参数是NORMAL
        // Starts retrieving the token that both merge requests later read from
        // ApiConfig.accessToken.
        ApiConfig.fetchAccessToken();
        mergeButton = rootView.findViewById(R.id.button_merge);
        fartherButton = rootView.findViewById(R.id.button_farther);
        motherButton = rootView.findViewById(R.id.button_mother);
        genderSpinner = rootView.findViewById(R.id.spinner_gender);//获取下拉控件
        shareQqButton = rootView.findViewById(R.id.share_to_qqf);
        shareWeChatButton = rootView.findViewById(R.id.share_to_mmc);
        shareMomentsButton = rootView.findViewById(R.id.share_to_mmf);
        storeButton = rootView.findViewById(R.id.store_to_sqlite);
        uploadButton = rootView.findViewById(R.id.upload_to_leancloud);
        fartherPicture = rootView.findViewById(R.id.picture);
        motherPicture = rootView.findViewById(R.id.picture2);
        mergedPicture = rootView.findViewById(R.id.picture3);
        scaleLayout = rootView.findViewById(R.id.scale_liner_layout);
        scaleImageView = rootView.findViewById(R.id.scale_image_view);
        statusText = rootView.findViewById(R.id.text_view);
        progressBar = rootView.findViewById(R.id.progress_bar);
        // Options are random boy or girl, boy, and girl; the merge button switches on these exact
        // strings, so the labels and the cases must stay identical.
        String[] spinnerArray = {"男女宝宝随机", "男宝宝", "女宝宝"};
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, spinnerArray);
        genderSpinner.setAdapter(arrayAdapter);//生成spinner下拉控件选项
        // The capture target lives in the app's external cache directory and is deleted and
        // recreated empty each time the view is created.
        photoFile = new File(getActivity().getExternalCacheDir(), "output_image.jpg");
        try {
            if (photoFile.exists()) {
                photoFile.delete();//如果已经存在同名文件则先删除
            }
            photoFile.createNewFile();//再新建一个空白的文件
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Builds a new action-sheet dialog on each tap. Choose-photo needs write-storage
        // permission (request code 2), take-photo needs camera permission (request code 1); with
        // permission granted, the action starts at once, otherwise onRequestPermissionsResult
        // resumes it under the same code.
        fartherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fartherDialog = new Dialog(getActivity(),
                        R.style.ActionSheetDialogStyle);//以菜单模式创建对话框
                //填充对话框的布局
                fartherDialogView = LayoutInflater.from(getActivity()).
                        inflate(R.layout.dialog_layout, null);//加载视图
                //初始化控件
                fartherChoosePhoto = fartherDialogView.findViewById(R.id.choosePhoto);
                fartherTakePhoto = fartherDialogView.findViewById(R.id.takePhoto);
                fartherChoosePhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fartherDialog.dismiss();

                        // The dialog is dismissed before the permission check, so a denied request
                        // simply leaves the user on the main screen with a toast.
                        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(
                                getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

                        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.
                                    WRITE_EXTERNAL_STORAGE}, 2);

                        } else {
                            pickFartherImage();
                        }
                    }
                });
                fartherTakePhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) { //处理事件
                        fartherDialog.dismiss();
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.CAMERA}, 1);
                        } else {
                            takeFartherPhoto();
                        }
                    }
                });
                //将布局设置给dialog
                fartherDialog.setContentView(fartherDialogView);
                //获取当前Activity所在的窗体
                Window dialogWindow = fartherDialog.getWindow();
                //设置dialog居中显示
                dialogWindow.setGravity(Gravity.CENTER);
                //获得窗体的属性
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                // With Gravity.CENTER, y moves the dialog 20 pixels away from the exact centre.
                lp.y = 20;
                //将属性设置给窗体
                dialogWindow.setAttributes(lp);
                fartherDialog.show();//显示对话框
            }
        });
        // Mother counterpart of the father dialog, using request codes 5 for choosing a photo and
        // 4 for taking one, which the permission and activity result handlers map to the mother
        // slot.
        motherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                motherDialog = new Dialog(getActivity(),
                        R.style.ActionSheetDialogStyle);//以菜单模式创建对话框
                //填充对话框的布局
                motherDialogView = LayoutInflater.from(getActivity()).
                        inflate(R.layout.dialog_layout, null);//加载视图
                //初始化控件
                motherChoosePhoto = motherDialogView.findViewById(R.id.choosePhoto);
                motherTakePhoto = motherDialogView.findViewById(R.id.takePhoto);
                motherChoosePhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        motherDialog.dismiss();

                        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(
                                getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

                        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission
                                    .WRITE_EXTERNAL_STORAGE}, 5);

                        } else {
                            pickMotherImage();
                        }
                    }
                });
                motherTakePhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        motherDialog.dismiss();
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.CAMERA}, 4);
                        } else {
                            takeMotherPhoto();
                        }
                    }
                });
                //将布局设置给dialog
                motherDialog.setContentView(motherDialogView);
                //获取当前Activity所在的窗体
                Window dialogWindow = motherDialog.getWindow();
                //设置dialog居中显示
                dialogWindow.setGravity(Gravity.CENTER);
                //获得窗体的属性
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.y = 20;
                //将属性设置给窗体
                dialogWindow.setAttributes(lp);
                motherDialog.show();//显示对话框
            }
        });

        // Starts a merge only when both parent bitmaps are set; it picks a template by gender,
        // scales it, and hands off to mergeFarther.
        mergeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (fartherBitmap != null && motherBitmap != null) {
                    Random rand = new Random();
                    // This local gender shadows the field, which is why the cases assign
                    // MergeFragment.this.gender; that field is later stored and uploaded with the
                    // result.
                    String gender = genderSpinner.getSelectedItem().toString();
                    switch (gender) {
                        case "男女宝宝随机":
                            // Random choice: nextInt(2) == 0 takes a boy template, otherwise a
                            // girl one. For example, 0 and then nextInt(7) returning 3 selects the
                            // fourth boy drawable.
                            if (rand.nextInt(2) == 0) {
                                mergedBitmap = BitmapFactory.decodeResource(getResources(),
                                        boyImageIds[rand.nextInt(boyImageIds.length)]);
                                MergeFragment.this.gender = "男宝宝";
                            } else {
                                mergedBitmap = BitmapFactory.decodeResource(getResources(),
                                        girlImageIds[rand.nextInt(girlImageIds.length)]);
                                MergeFragment.this.gender = "女宝宝";
                            }
                            break;
                        case "男宝宝":
                            mergedBitmap = BitmapFactory.decodeResource(getResources(),
                                    boyImageIds[rand.nextInt(boyImageIds.length)]);
                            MergeFragment.this.gender = "男宝宝";
                            break;
                        case "女宝宝":
                            mergedBitmap = BitmapFactory.decodeResource(getResources(),
                                    girlImageIds[rand.nextInt(girlImageIds.length)]);
                            MergeFragment.this.gender = "女宝宝";
                            break;
                    }//确定性别后从本地资源图片赋值给MERGE BITMAP
                    // The template is scaled to maxSize (1024) before the first request; after
                    // that step mergedBitmap is replaced by results at mergeSize.
                    mergedBitmap = BitmapUtil.scaleBitmap(mergedBitmap, maxSize);
                    mergeFarther(fartherBitmap);
                } else {
                    // Reached while either parent slot is still null, such as when a pick was
                    // cancelled or no path was resolved.
                    Toast.makeText(getActivity(), "请先把爸爸妈妈照片都上传好哦",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        // Tapping the merged preview shows the full mergedBitmap in the zoomable overlay, but only
        // after a completed merge.
        mergedPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (merged) {
                    scaleImageView.setImageBitmap(mergedBitmap);
                    scaleLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Tapping the overlay hides it with GONE, so it takes no layout space.
        scaleImageView.setOnMyClickListener(new ScaleImageView.OnMyClickListener() {
            @Override
            public void onClick(View view) {
                scaleLayout.setVisibility(View.GONE);
            }
        });

        // Sharing checks in order that the app is installed, that merged is true and that
        // write-storage permission is granted; without the permission it asks with code 3, and the
        // permission handler shares after a grant.
        shareQqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ShareUtil.isQqInstalled(getActivity())) {
                    if (merged) {
                        int hasWriteExternalStoragePermission = ContextCompat.checkSelfPermission(
                                getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.
                                    WRITE_EXTERNAL_STORAGE}, 3);
                        } else {
                            ShareUtil.shareToQq(getActivity(), mergedBitmap);
                        }
                    } else {
                        Toast.makeText(getActivity(), "还没有成功合成宝宝照片哦",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "请先安装QQ哦",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The WeChat share checks installation and merged but asks for no storage permission in
        // this fragment.
        shareWeChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ShareUtil.isWeChatInstalled(getActivity())) {
                    if (merged) {
                        ShareUtil.shareToWeChat(getActivity(), mergedBitmap);
                    } else {
                        Toast.makeText(getActivity(), "还没有成功合成宝宝照片哦",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "请先安装微信哦",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Same checks as the WeChat share, sending to Moments instead.
        shareMomentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ShareUtil.isWeChatInstalled(getActivity())) {
                    if (merged) {
                        ShareUtil.shareToMoments(getActivity(), mergedBitmap);
                    } else {
                        Toast.makeText(getActivity(), "还没有成功合成宝宝照片哦",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "请先安装微信哦",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Saves the current result locally once; merged must be true and saved false, otherwise a
        // toast explains why nothing happens.
        storeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!merged) {
                    Toast.makeText(getActivity(), "还没有成功合成宝宝照片哦",
                            Toast.LENGTH_SHORT).show();
                } else if (saved) {
                    Toast.makeText(getActivity(), "已经收藏过了哦", Toast.LENGTH_SHORT).show();
                } else {
                    // The image is stored as JPEG bytes at quality 100 in the picture column of
                    // the Face table.
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    mergedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    // DatabaseHelper with version 2 opens BabyLooksStore.db; the database is
                    // closed right after the single insert.
                    SQLiteDatabase db = new DatabaseHelper(getActivity(),
                            "BabyLooksStore.db", null, 2).getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("picture", byteArray);
                    values.put("gender", gender);
                    // The date is stored as text in yyyy-MM-dd HH:mm:ss form, formatted with
                    // Locale.CHINA.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                    values.put("date", sdf.format(new Date(System.currentTimeMillis())));
                    db.insert("Face", null, values);
                    db.close();
                    values.clear();
                    // saved blocks a second insert of this result, and dataChanged in
                    // GlobalSettings marks the stored data as changed for code that reads that
                    // flag.
                    saved = true;
                    dataChanged = true;
                    Toast.makeText(getActivity(), "宝宝照片收藏成功", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Without a logged-in user this only opens LoginActivity, and the user must tap again
        // after login to upload. Otherwise it builds the cloud record and asks whether to make it
        // public.
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AVUser.getCurrentUser() == null) {
                    Intent login = new Intent(getActivity(), LoginActivity.class);
                    startActivity(login);
                } else {
                    // uploaded is cleared by each successful merge, so one upload is allowed per
                    // result.
                    if (uploaded) {
                        Toast.makeText(getContext(), "已经上传云了哦", Toast.LENGTH_SHORT).show();
                    } else {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Father, mother and baby thumbnails are scaled with 360, while
                        // faceImageBaby carries mergedBitmap at its full mergeSize.
                        Bitmap thumbnailFartherBitmap = BitmapUtil.scaleBitmap(fartherBitmap, 360);
                        thumbnailFartherBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        byte[] byteArray = stream.toByteArray();
                        ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                        Bitmap thumbnailMotherBitmap = BitmapUtil.scaleBitmap(motherBitmap, 360);
                        thumbnailMotherBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream2);
                        byte[] byteArray2 = stream2.toByteArray();
                        ByteArrayOutputStream stream3 = new ByteArrayOutputStream();
                        mergedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream3);
                        byte[] byteArray3 = stream3.toByteArray();
                        ByteArrayOutputStream stream4 = new ByteArrayOutputStream();
                        Bitmap thumbnailMergedBitmap = BitmapUtil.scaleBitmap(mergedBitmap, 360);
                        thumbnailMergedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream4);
                        byte[] byteArray4 = stream4.toByteArray();
                        // One MergeFace record holds the four images as AVFile fields together
                        // with gender, counters, owner and upload IP.
                        cloudObject = new AVObject("MergeFace");
                        cloudObject.put("faceImageThumbnailFarther", new AVFile("faceFileThumbnailFarther",
                                byteArray));
                        cloudObject.put("faceImageThumbnailMother", new AVFile("faceFileThumbnailMother",
                                byteArray2));
                        cloudObject.put("faceImageBaby", new AVFile("faceFileBaby", byteArray3));
                        cloudObject.put("faceImageThumbnailBaby", new AVFile("faceFileThumbnailBaby",
                                byteArray4));
                        cloudObject.put("gender", gender);
                        // likes and comments start at zero for each new record.
                        cloudObject.put("likes", 0);
                        cloudObject.put("comments", 0);
                        cloudObject.put("owner", AVUser.getCurrentUser());
                        cloudObject.put("uploadIp", NetworkUtil.getIpAddress());
                        // The dialog choice decides visibility: the positive button stores
                        // isPublic true with a public ACL, and the negative button stores isPublic
                        // false with an ACL for the current user only.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle("上传到“我的云相册”");
                        dialog.setIcon(R.drawable.pic);
                        dialog.setMessage("是否同时展示到“宝宝墙”？");
                        dialog.setPositiveButton("是，我要展示", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                progressBar.setVisibility(View.VISIBLE);
                                hideActions();
                                // Public path: besides the ACL it also raises
                                // MainActivity.wallNeedsRefresh on success, which the private path
                                // does not.
                                cloudObject.put("isPublic", true);
                                AVACL acl = new AVACL();
                                acl.setPublicReadAccess(true);
                                acl.setPublicWriteAccess(true);
                                cloudObject.setACL(acl);
                                cloudObject.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        Toast toast;
                                        if (e == null) {
                                            // Raised so that screens reading these MainActivity
                                            // flags reload; uploaded becomes true only here, so a
                                            // failed save can be retried.
                                            MainActivity.needRefresh = true;
                                            MainActivity.wallNeedsRefresh = true;
                                            uploaded = true;
                                            toast = Toast.makeText(getActivity(), "已发布到“宝宝墙”，所有人可见",
                                                    Toast.LENGTH_SHORT);
                                        } else {
                                            toast = Toast.makeText(getActivity(), e.getMessage(),
                                                    Toast.LENGTH_SHORT);
                                        }
                                        toast.show();
                                        // Runs after success or error alike, restoring the actions
                                        // hidden when the save started.
                                        progressBar.setVisibility(View.INVISIBLE);
                                        showActions();
                                    }
                                });
                            }
                        });
                        dialog.setNegativeButton("不，就自己看", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                progressBar.setVisibility(View.VISIBLE);
                                hideActions();
                                cloudObject.put("isPublic", false);
                                AVACL acl = new AVACL();
                                // Read and write access go only to the current user, matching
                                // isPublic false.
                                acl.setReadAccess(AVUser.getCurrentUser(), true);
                                acl.setWriteAccess(AVUser.getCurrentUser(), true);
                                cloudObject.setACL(acl);
                                cloudObject.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        Toast toast;
                                        if (e == null) {
                                            MainActivity.needRefresh = true;
                                            // The private path raises only needRefresh, since the
                                            // record is not shown to others.
                                            uploaded = true;
                                            toast = Toast.makeText(getActivity(), "已上传到云，仅自己可见",
                                                    Toast.LENGTH_SHORT);
                                        } else {
                                            toast = Toast.makeText(getActivity(), e.getMessage(),
                                                    Toast.LENGTH_SHORT);
                                        }
                                        toast.show();
                                        progressBar.setVisibility(View.INVISIBLE);
                                        showActions();
                                    }
                                });
                            }
                        }).create().show();
                    }
                }
            }
        });
        // The listeners above capture this fragment, so they keep working only while rootView
        // belongs to it.
        return rootView;//最终处理返回视图
    }

    /**
     * Resumes the action that triggered a permission request once it is granted: 1 and 4 take
     * father and mother photos, 2 and 5 pick them from the gallery, 3 shares to QQ; a denial shows
     * a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takeFartherPhoto();
                } else {
                    Toast.makeText(getActivity(), "拒绝该权限，无法拍照算颜值哦",
                            Toast.LENGTH_LONG).show();
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickFartherImage();
                } else {
                    Toast.makeText(getActivity(), "拒绝该权限，无法选照片算颜值哦",
                            Toast.LENGTH_LONG).show();
                }
                break;
            // After a grant the QQ share runs without rechecking merged or the installation, since
            // both were checked before the request was made.
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ShareUtil.shareToQq(getActivity(), mergedBitmap);
                } else {
                    Toast.makeText(getActivity(), "拒绝该权限，无法分享QQ哦",
                            Toast.LENGTH_LONG).show();
                }
                break;
            case 4:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takeMotherPhoto();
                } else {
                    Toast.makeText(getActivity(), "拒绝该权限，无法拍照算颜值哦",
                            Toast.LENGTH_LONG).show();
                }
                break;
            case 5:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickMotherImage();
                } else {
                    Toast.makeText(getActivity(), "拒绝该权限，无法选照片算颜值哦",
                            Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
