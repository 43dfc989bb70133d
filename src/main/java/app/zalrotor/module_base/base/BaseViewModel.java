/*
 * ViewModel that owns one loading dialog: each showLoading replaces any earlier dialog, and the
 * dialog is dismissed on demand or when a lifecycle-owning context is destroyed.
 */
package app.zalrotor.module_base.base;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModel;

import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

public class BaseViewModel extends ViewModel {
    private QMUITipDialog tipDialog;

    public void showLoading(Context context) {
        dismissLoading();
        tipDialog = new QMUITipDialog.Builder(context)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("正在加载")
                .create();
        tipDialog.show();
        // Released when the activity is destroyed, as this ViewModel outlives it on rotation.
        if (context instanceof LifecycleOwner) {
            ((LifecycleOwner) context).getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    dismissLoading();
                }
            });
        }
    }

    public void dismissLoading() {
        if (tipDialog != null) {
            tipDialog.dismiss();
            // Clearing the reference turns later calls into no-ops.
            tipDialog = null;
        }
    }
}
