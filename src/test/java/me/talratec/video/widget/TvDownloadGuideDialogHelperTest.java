/*
 * Checks that calling show(true) right after dismiss() leaves TvDownloadGuideDialogHelper tracking
 * the new dialog. The first dialog's late dismiss callback must not clear that state, and the new
 * dialog must still close on its own.
 */
package me.talratec.video.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import me.talratec.video.TvTestHost;

@RunWith(RobolectricTestRunner.class)
public class TvDownloadGuideDialogHelperTest {

    @Test
    public void showRightAfterDismissKeepsTheNewDialogAndItsAutoClose() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TvDownloadGuideDialogHelper helper = new TvDownloadGuideDialogHelper(activity);
        helper.show(true);
        helper.dismiss();
        helper.show(true);
        Dialog second = ShadowDialog.getLatestDialog();

        // The old dialog's dismiss callback runs now, after the new dialog is up.
        TvTestHost.idleFor(0L);
        assertTrue(helper.isShowing());
        // After 7000 ms of idling, both the dialog and the helper report closed.
        TvTestHost.idleFor(7000L);
        assertFalse(second.isShowing());
        assertFalse(helper.isShowing());
    }
}
