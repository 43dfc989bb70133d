/*
 * Checks under Robolectric that DialogUtils.showLoadingView opens a QMUITipDialog on the given
 * activity and leaves it showing.
 */
package app.zalrotor.library_network.utils;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.appcompat.app.AppCompatActivity;

import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

    @Test
    public void showLoadingViewShowsTipDialog() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        DialogUtils.showLoadingView(activity);

        // The shadow records every dialog shown, so the latest one is the dialog the call above
        // just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof QMUITipDialog);
        assertTrue(dialog.isShowing());
    }
}
