/*
 * Tests two behaviours of BaseAc through a minimal subclass. requestPermissions must report a
 * denied permission to getPermissionFailured and a granted one to getPermissionSuccess. A touch
 * outside the focused EditText must hide the soft keyboard, while a touch inside leaves it open.
 * Permission and keyboard state come from Robolectric's shadows of the application and the input
 * method manager.
 */
package app.zalrotor.module_base.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInputMethodManager;

@RunWith(RobolectricTestRunner.class)
public class BaseAcTest {

    /**
     * Builds its own view tree so the test has a known EditText, and counts each permission
     * callback so the test can tell which one ran.
     */
    public static class InputAc extends BaseAc {
        EditText editText;
        int successes;
        int failures;

        @Override
        public void initViews() {
            FrameLayout root = new FrameLayout(this);
            editText = new EditText(this);
            // A fixed 200 by 80 pixel size gives the touches below a known box to land inside or
            // outside.
            root.addView(editText, new FrameLayout.LayoutParams(200, 80));
            setContentView(root);
        }

        @Override
        public void initEvents() {
        }

        @Override
        public void getPermissionSuccess() {
            successes++;
        }

        @Override
        public void getPermissionFailured() {
            failures++;
        }
    }

    @Test
    public void requestPermissionsReportsGrantedOrDenied() {
        InputAc activity = Robolectric.buildActivity(InputAc.class).setup().get();

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        activity.requestPermissions(Manifest.permission.CAMERA);
        assertEquals(0, activity.successes);
        assertEquals(1, activity.failures);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.requestPermissions(Manifest.permission.CAMERA);
        // The counters accumulate over both requests, so after the grant the failure count stays
        // at 1 while the success count rises to 1.
        assertEquals(1, activity.successes);
        assertEquals(1, activity.failures);
    }

    @Test
    public void touchOutsideFocusedEditTextHidesKeyboard() {
        InputAc activity = Robolectric.buildActivity(InputAc.class).setup().get();
        EditText editText = activity.editText;
        assertTrue(editText.requestFocus());
        // Robolectric's activity answers getCurrentFocus() from its shadow, not the window.
        shadowOf(activity).setCurrentFocus(editText);
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        ShadowInputMethodManager shadowImm = shadowOf(imm);
        imm.showSoftInput(editText, 0);
        assertTrue(shadowImm.isSoftInputVisible());

        int[] loc = new int[2];
        editText.getLocationInWindow(loc);
        // A touch inside the field keeps the keyboard.
        touch(activity, loc[0] + editText.getWidth() / 2f, loc[1] + editText.getHeight() / 2f);
        assertTrue(shadowImm.isSoftInputVisible());

        // 40 pixels past the field's bottom-right corner lies outside the 200 by 80 box.
        touch(activity, loc[0] + editText.getWidth() + 40f, loc[1] + editText.getHeight() + 40f);
        assertFalse(shadowImm.isSoftInputVisible());
    }

    /**
     * Sends only ACTION_DOWN, so the keyboard must be hidden on the down event itself; the event
     * is recycled after dispatch because obtain takes it from a pool.
     */
    private static void touch(InputAc activity, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        activity.dispatchTouchEvent(down);
        down.recycle();
    }
}
