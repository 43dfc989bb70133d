package app.zalrotor.module_base.base;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

public class BaseViewModel extends ViewModel {
    private QMUITipDialog tipDialog;

    public void showLoading(Context context) {
        tipDialog = new QMUITipDialog.Builder(context)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("正在加载")
                .create();
        tipDialog.show();
    }

    public void dismissLoading() {
        if (tipDialog != null) {
            tipDialog.dismiss();
        }
    }
}
