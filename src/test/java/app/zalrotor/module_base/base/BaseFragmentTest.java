/*
 * Tests BaseFragment's visibility-driven lazy loading and the loading dialog helpers of
 * BaseFragment and BaseViewModel. setUserVisibleHint is called directly to check that lazyLoad
 * runs only on a change to visible and that isVisible follows the hint. The dialog checks read the
 * latest dialog Robolectric recorded, including across an activity recreate.
 */
package app.zalrotor.module_base.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {

    /**
     * Counts lazyLoad calls so each hint change can be checked against the number of loads.
     */
    public static class LazyFragment extends BaseFragment {
        int loads;

        @Override
        protected void lazyLoad() {
            loads++;
        }
    }

    @Test
    public void lazyLoadRunsOnlyWhenBecomingVisible() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LazyFragment fragment = new LazyFragment();
        // commitNow attaches the fragment before the hint calls below, instead of leaving the
        // transaction queued on the main looper.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();

        fragment.setUserVisibleHint(false);
        assertEquals(0, fragment.loads);
        assertFalse(fragment.isVisible);

        fragment.setUserVisibleHint(true);
        assertEquals(1, fragment.loads);
        assertTrue(fragment.isVisible);

        // Turning hidden again does not load, so the count stays at 1.
        fragment.setUserVisibleHint(false);
        assertEquals(1, fragment.loads);
        assertFalse(fragment.isVisible);
    }

    @Test
    public void showLoadingThenDismissLoadingClosesTipDialog() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AppCompatActivity activity = controller.get();

        LazyFragment fragment = new LazyFragment();
        // This fragment is never added to the activity; the dialog is shown on the activity passed
        // in.
        fragment.showLoading(activity);
        Dialog fragmentDialog = ShadowDialog.getLatestDialog();
        assertTrue(fragmentDialog instanceof QMUITipDialog);
        assertTrue(fragmentDialog.isShowing());
        fragment.dismissLoading();
        assertFalse(fragmentDialog.isShowing());

        BaseViewModel viewModel = new ViewModelProvider(activity).get(BaseViewModel.class);
        viewModel.showLoading(activity);
        Dialog modelDialog = ShadowDialog.getLatestDialog();
        assertTrue(modelDialog instanceof QMUITipDialog);
        // A different instance shows that the view model opens its own dialog rather than reusing
        // the fragment's.
        assertTrue(modelDialog != fragmentDialog && modelDialog.isShowing());
        viewModel.dismissLoading();
        assertFalse(modelDialog.isShowing());

        // The ViewModel outlives a rotation; the dialog of the old activity goes with it.
        viewModel.showLoading(activity);
        Dialog rotatedDialog = ShadowDialog.getLatestDialog();
        controller.recreate();
        // The new activity's provider returns the same ViewModel, yet the dialog opened on the old
        // activity is no longer showing.
        assertSame(viewModel, new ViewModelProvider(controller.get()).get(BaseViewModel.class));
        assertFalse(rotatedDialog.isShowing());
    }
}
