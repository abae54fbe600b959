/*
 * Checks MainActivity's shell. At start it requests permissions, keeps the splash hidden and shows
 * the merge tab. The four bottom-bar tabs show exactly one fragment at a time, a recreation
 * returns to the merge tab, and the back key needs two presses. Each activity is built only after
 * TestSupport.startFaceService, and the main looper is idled so that posted work has run before
 * the assertions.
 */
package studio.elrono.babylooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.KeyEvent;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity open() throws Exception {
        TestSupport.startFaceService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        return activity;
    }

    private void back(MainActivity activity) {
        // Only the key-down event is sent, and the exit handling reacts to it alone.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void opensOnTheMergeTabAndSwitchesBetweenTheFourTabs() throws Exception {
        TestSupport.startFaceService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        MainActivity activity = controller.get();
        // The launch asks at runtime for phone-state access, possibly among other permissions.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.READ_PHONE_STATE));
        assertEquals(View.GONE, activity.findViewById(R.id.splash_ad_container).getVisibility());
        assertTrue(activity.mergeFragment.isVisible());

        Fragment[] tabs = {activity.compareFragment, activity.babyWallFragment, activity.mineFragment,
                activity.mergeFragment};
        // Bottom-bar positions pair with the tabs: 1 is compare, 2 the wall, 3 mine and 0 merge
        // again, so the loop ends where it began.
        int[] positions = {1, 2, 3, 0};
        for (int i = 0; i < tabs.length; i++) {
            activity.bottomBar.selectTab(positions[i]);
            TestSupport.idle();
            assertSame(tabs[i], activity.currentFragment);
            // Every tab is checked on each step, and only the selected one may be visible.
            for (Fragment tab : tabs) {
                assertEquals(tab == tabs[i], tab.isVisible());
            }
        }

        // Recreated on the wall tab, as after a rotation: only the new merge tab is shown.
        activity.bottomBar.selectTab(2);
        controller.recreate();
        TestSupport.idle();
        activity = controller.get();
        List<Fragment> shown = new ArrayList<>();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.isVisible()) {
                shown.add(fragment);
            }
        }
        assertEquals(Arrays.asList((Fragment) activity.mergeFragment), shown);
        assertSame(activity.mergeFragment, activity.currentFragment);
    }

    @Test
    public void backTwiceWithinTheWindowLeaves() throws Exception {
        MainActivity activity = open();
        // The first press only shows the exit hint toast; a second press right after it finishes
        // the activity.
        back(activity);
        assertEquals("再按一次退出宝宝长啥样", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backIsSwallowedWhileTheSplashCovers() throws Exception {
        MainActivity activity = open();
        // While the splash container is shown, neither press shows a toast or finishes the
        // activity.
        activity.findViewById(R.id.splash_ad_container).setVisibility(View.VISIBLE);
        back(activity);
        back(activity);
        // No toast at all was shown here, so the latest toast text is null.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
