/*
 * Fragment base that tracks visibility from setUserVisibleHint and calls lazyLoad each time the
 * hint turns true. It also holds one loading dialog that is shown through showLoading and
 * dismissed through dismissLoading.
 */
package app.zalrotor.module_base.base;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

/**
 * 使用懒加载的fragment
 */
public abstract class BaseFragment extends Fragment {
    protected boolean isVisible;
    private QMUITipDialog tipDialog;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        //可见
        if (this.getUserVisibleHint()) {
            isVisible = true;
            onVisible();
        } else {
            isVisible = false;
            onInvisible();

        }
    }

    /**
     * 可见，调用懒加载方法
     */
    protected void onVisible() {
        lazyLoad();
    }

    /**
     * 懒加载
     */
    protected abstract void lazyLoad();

    /**
     * 不可见
     */
    protected void onInvisible() {

    }

    public void showLoading(Context context) {
        // Dismisses any earlier dialog first so that only one stays on screen.
        dismissLoading();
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
