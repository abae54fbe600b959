/*
 * Hosts the app's four main screens as fragments under a bottom navigation bar, with a splash ad
 * laid over them at start. onCreate builds all four fragments, adds only the first, and wires the
 * bar, whose positions 0 to 3 follow the order the items are added. onTabSelected then hides the
 * fragment in currentFragment and shows or first adds the chosen one, so each keeps its state
 * between switches. While the splash container is visible, dispatchKeyEvent swallows back;
 * otherwise onKeyDown routes back to a press-twice-to-exit check.
 */
package studio.elrono.babylooks;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.xiaomi.ad.common.pojo.AdType;

public class MainActivity extends AppCompatActivity implements
        BottomNavigationBar.OnTabSelectedListener {

    FragmentManager fragmentManager;
    MergeFragment mergeFragment;
    CompareFaceFragment compareFragment;
    MyAccountFragment mineFragment;
    BabyWallFragment babyWallFragment;
    BottomNavigationBar bottomBar;
    /**
     * The fragment now on screen. onTabSelected hides it, so it must be set before the first tab
     * switch; onCreate points it at mergeFragment.
     */
    Fragment currentFragment = null;
    /**
     * Static flags outlive this activity; wallNeedsRefresh is read and cleared by
     * BabyWallFragment.onHiddenChanged, and needRefresh by MyCloudBabyActivity.onResume, to force
     * a reload.
     */
    static boolean wallNeedsRefresh = false;
    static boolean needRefresh = false;//when need, refresh
    static boolean isPermissionAsked = false;

    private ViewGroup splashAdContainer; //ad container
    private IAdWorker adWorker;


    /**
     * Exits only on a second back press within 1600 ms of the press that showed the toast.
     * lastBackPressTime starts at 0, so the first press always shows the toast. For example,
     * presses at 10000 and 11200 ms are 1200 apart and finish; presses at 10000 and 12000 ms are
     * 2000 apart, so the toast shows again and the window restarts from 12000.
     */
    private void handleBackPress() {
        long now = System.currentTimeMillis();
        if (now - lastBackPressTime >1600) {
            Toast.makeText(this, "再按一次退出宝宝长啥样", Toast.LENGTH_SHORT).show();
            lastBackPressTime = now;
        } else {
            finish();
        }
    }

    @Override
    public void onTabSelected(int position) {
        // Hiding instead of replacing keeps every fragment instance and its views alive across
        // switches, and the hidden or shown fragment is told through onHiddenChanged.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        // Positions match the order the items are added in onCreate: merge, compare, baby wall,
        // account. A fragment is added to the container only the first time it is chosen; after
        // that it is only shown. currentFragment is updated after commit so that the next switch
        // hides this one.
        switch (position) {
            case 0:
                if (mergeFragment.isAdded()) {
                    ft.hide(currentFragment).show(mergeFragment);
                } else {
                    ft.hide(currentFragment).add(R.id.fragment_container, mergeFragment);
                }
                ft.commit();
                currentFragment=mergeFragment;
                break;
            case 1:
                if (compareFragment.isAdded()) {
                    ft.hide(currentFragment).show(compareFragment);
                } else {
                    ft.hide(currentFragment).add(R.id.fragment_container, compareFragment);
                }
                ft.commit();
                currentFragment=compareFragment;
                break;
            case 2:
                if (babyWallFragment.isAdded()) {
                    ft.hide(currentFragment).show(babyWallFragment);
                } else {
                    ft.hide(currentFragment).add(R.id.fragment_container, babyWallFragment);
                }
                ft.commit();
                currentFragment=babyWallFragment;
                break;
            case 3:
                if (mineFragment.isAdded()) {
                    ft.hide(currentFragment).show(mineFragment);
                } else {
                    ft.hide(currentFragment).add(R.id.fragment_container, mineFragment);
                }
                ft.commit();
                currentFragment = mineFragment;
                break;
            // Any other position changes nothing, and the transaction is never committed.
            default:
                break;
        }

    }

    @Override
    public void onTabUnselected(int position) {

    }

    /**
     * Reselecting the shown tab needs no work, since it is already visible.
     */
    @Override
    public void onTabReselected(int position) {

    }

    /**
     * 开屏广告显示时拦截返回键
     * @param event
     * @return
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is swallowed while the splash container is visible. If ad setup throws or the ad
        // fails, the container is hidden, so back works again.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (splashAdContainer.getVisibility() == View.VISIBLE) {
                // Returning true consumes both the down and up events, so onKeyDown never sees
                // them.
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tab fragments are made anew below, so those of a recreated activity are not restored
        // to lie under them.
        super.onCreate(null);

        //权限（读取手机状态）获取
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                        != PackageManager.PERMISSION_GRANTED) {

            // Request code 0. The answer arrives in onRequestPermissionsResult, which passes it to
            // mergeFragment; the screen is built without waiting for it.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
        }

        setContentView(R.layout.activity_main);
        splashAdContainer = (ViewGroup) findViewById(R.id.splash_ad_container);
        // The ad is loaded and shown in splashAdContainer, which covers the tab content until it
        // is hidden.
        try {
            adWorker = AdWorkerFactory.getAdWorker(this, splashAdContainer,
                    new MimoAdListener() {
                        @Override
                        public void onAdPresent() {//广告展现
                            Log.d("VerticalSplash", "onAdPresent");
                        }

                        @Override
                        public void onAdClick() {//广告点击
                            Log.d("VerticalSplash", "onAdClick");
                        }

                        @Override
                        public void onAdDismissed() {//广告消失
                            Log.d("VerticalSplash", "onAdDismissed");
                        }

                        @Override
                        public void onAdFailed(String s) {//广告失败
                            Log.e("VerticalSplash", "ad fail message : " + s);
                            // Going GONE uncovers the tabs and lets back reach onKeyDown.
                            splashAdContainer.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAdLoaded(int i) {

                        }

                        @Override
                        public void onStimulateSuccess() {

                        }
                    }, AdType.AD_SPLASH);
            //请在参数pid中填入您的广告位id
            adWorker.loadAndShow("YOUR_SPLASH_POSITION_ID");


        } catch (Exception e) {
            e.printStackTrace();
            splashAdContainer.setVisibility(View.GONE);
        }


        // All four fragments are created up front so onTabSelected can call isAdded on each of
        // them. Only mergeFragment joins the container now.
        mergeFragment = new MergeFragment();
        compareFragment = new CompareFaceFragment();
        mineFragment = new MyAccountFragment();
        babyWallFragment=new BabyWallFragment();

        fragmentManager = getSupportFragmentManager();

        // The first tab's fragment is added directly, to match setFirstSelectedPosition(0) below.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.fragment_container, mergeFragment);
        ft.commit();
        currentFragment = mergeFragment;

        bottomBar = (BottomNavigationBar) findViewById(R.id.bottom_navigation_bar);
        // The listener is registered before initialise, so taps on the tabs reach onTabSelected.
        bottomBar.setTabSelectedListener(this);

        bottomBar.setMode(BottomNavigationBar.MODE_FIXED);
        bottomBar.setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC);

        BottomNavigationItem mergeItem = new BottomNavigationItem(R.drawable.ic_face_unlock_color_48dp, "合成宝宝")
                .setInactiveIconResource(R.drawable.ic_face_unlock_greyr_48dp);

        BottomNavigationItem compareItem = new BottomNavigationItem(R.drawable.ic_compare_color_48dp, "相似度")
                .setInactiveIconResource(R.drawable.ic_compare_white_48dp);

        BottomNavigationItem babyWallItem = new BottomNavigationItem(R.drawable.ic_account_child_pink_48dp, "宝宝墙")
                .setInactiveIconResource(R.drawable.ic_account_child_white_48dp);

        BottomNavigationItem mineItem = new BottomNavigationItem(R.drawable.ic_account_box_white_48dp, "我的")
                .setInactiveIconResource(R.drawable.ic_account_box_grey600_48dp);

        bottomBar.addItem(mergeItem);
        bottomBar.addItem(compareItem);
        bottomBar.addItem(babyWallItem);
        bottomBar.addItem(mineItem);

        bottomBar.setFirstSelectedPosition(0).initialise();

    }

    @Override
    protected void onDestroy() {
        // super runs first and the ad worker is recycled after it. The catch also covers adWorker
        // being null when ad setup in onCreate threw.
        try {
            super.onDestroy();
            adWorker.recycle();
        } catch (Exception e) {

        }
    }

    /**
     * Time in ms of the last back press that showed the exit toast; 0 means there has been none
     * yet.
     */
    private long lastBackPressTime = 0;

    /**
     * MergeFragment asks for its permissions through this activity, so the answers are handed on.
     * A recreated activity that still has a request open gets its answer in onCreate, before the
     * fragment exists.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mergeFragment != null) {
            mergeFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Consumed, so the default back handling does not close the activity on the first
                // press.
                handleBackPress();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
