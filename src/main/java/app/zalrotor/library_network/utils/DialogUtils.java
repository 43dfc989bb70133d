/*
 * Shows a loading tip dialog on the given context; each call builds a new dialog, and the static
 * field keeps only the latest one.
 */
package app.zalrotor.library_network.utils;

import android.content.Context;

import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

public class DialogUtils {

    private static QMUITipDialog tipDialog;

    public static void showLoadingView(Context context) {
        tipDialog = new QMUITipDialog.Builder(context)
                .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                .setTipWord("正在加载")
                .create();
        tipDialog.show();
    }
}
