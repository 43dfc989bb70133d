/*
 * Base activity that fixes the setup order in onCreate: status bar styling runs before
 * super.onCreate, followed by the afterOnCreate hook, the window type tweak, initViews and
 * initEvents. It also hides the soft keyboard when a touch starts outside the focused EditText. It
 * wraps RxPermissions so that the request gives one result, which goes to getPermissionSuccess or
 * getPermissionFailured for subclasses to override.
 */
package app.zalrotor.module_base.base;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.youth.banner.util.LogUtils;

public abstract class BaseAc extends AppCompatActivity implements IAcView {
    private RxPermissions rxPermissions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // beforeOnCreate runs before super.onCreate, so it cannot rely on anything set up there;
        // overrides should call super to keep the translucent, light-mode status bar.
        beforeOnCreate();
        super.onCreate(savedInstanceState);
        afterOnCreate(savedInstanceState);
        setSuspension();
        initViews();
        initEvents();
    }

    /**
     * Subclasses return false to turn off the keyboard hiding done in dispatchTouchEvent.
     */
    protected boolean touchHideSoft() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void beforeOnCreate() {
        /**
         * QMUI提供了快速设置沉浸式状态栏的方法
         */
        //隐藏通知栏
        QMUIStatusBarHelper.translucent(this);
        //沉浸式状态栏
        QMUIStatusBarHelper.setStatusBarLightMode(this);
    }

    @Override
    public void afterOnCreate(Bundle savedInstanceState) {

    }

    @Override
    public abstract void initViews();

    public boolean isDoubleClickExit() {
        return false;
    }


    /**
     * 根据触摸事件获取相应View和软键盘进行处理
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (touchHideSoft()) {
            // Only the start of a press is checked, so drags and lifts never hide the keyboard,
            // and the event is passed on to super either way.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                View v = getCurrentFocus();
                if (isShouldHideKeyboard(v, event)) {
                    hideKeyboard(v.getWindowToken());
                }
            }
            return super.dispatchTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * 根据触摸的点是否进入编辑框的范围内判定是否要隐藏软键盘
     *
     * @return true为可隐藏
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        // A null or non-EditText focus returns false, which also keeps hideKeyboard from being
        // reached through a null view.
        if ((v instanceof EditText)) {
            int[] loc = new int[]{0, 0};
            v.getLocationInWindow(loc);
            int left = loc[0], top = loc[1];
            int bottom = top + v.getHeight(), right = left + v.getWidth();
            // Bounds are exclusive and in window coordinates: for an EditText at left 0, top 200,
            // sized 400 by 100, a touch at (100, 250) keeps the keyboard, but one at (100, 300) or
            // below hides it.
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                //点击的是当前控件，不隐藏
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * 隐藏软键盘
     */
    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void setSuspension() {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // TYPE_APPLICATION_OVERLAY exists only from Android 8.0, so older releases get TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //8.0新加属性
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
    }

    /**
     * 请求权限
     */
    public void requestPermissions(String... permissions) {
        // The RxPermissions instance is created on the first request and reused after that.
        if (rxPermissions == null) {
            rxPermissions = new RxPermissions(this);
        }
        // RxPermissions emits true only when every requested permission is granted, so a single
        // denial routes to getPermissionFailured.
        rxPermissions.request(permissions).subscribe(granted -> {
            if (granted) {
                getPermissionSuccess();
            } else {
                getPermissionFailured();
            }
        });
    }

    /**
     * 获取权限成功的处理事件
     */
    public void getPermissionSuccess() {
        LogUtils.i("Base--->getPermissionSuccess");
    }

    /**
     * 检测权限失败的处理事件
     */
    public void getPermissionFailured() {
        LogUtils.i("Base--->getPermissionFail");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
