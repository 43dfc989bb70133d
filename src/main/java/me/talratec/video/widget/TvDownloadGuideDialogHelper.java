/*
 * Shows a guide dialog with a QR card sized from the screen, a colour gradient sweeping across a
 * highlight text, and an optional auto-close countdown. show inflates the layout, queues the
 * highlight animation, shows the dialog, then sizes the window and QR card, and if asked schedules
 * the countdown and the dismissal on one main-thread handler. dismiss and the dialog's own dismiss
 * callback both cancel those handler callbacks and the animator and clear the dialog field. The
 * callback then notifies the optional listener.
 */
package me.talratec.video.widget;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import me.talratec.video.R;

public class TvDownloadGuideDialogHelper {

    /**
     * Serves both as the countdown's starting value and as the auto-dismiss delay, so the tip
     * ticks 5, 4, 3, 2, 1, 0 at one-second steps while the dismissal is posted for six seconds
     * after the start.
     */
    private static final int AUTO_CLOSE_SECONDS = 6;

    private final Activity activity;
    /**
     * Bound to the main looper, so the countdown and the auto-dismiss run on the UI thread and may
     * touch views and the dialog.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Dialog dialog;
    private int remainingSeconds = 0;
    private boolean autoCloseEnabled = false;
    private ValueAnimator highlightAnimator;
    private OnDismissListener onDismissListener;
    /**
     * Kept as one final instance because removeCallbacks only removes the exact Runnable that was
     * posted.
     */
    private final Runnable autoDismissRunnable = this::dismiss;
    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops the ticking once the dialog is gone or hidden, without rescheduling.
            if (dialog == null || !dialog.isShowing()) {
                return;
            }
            // Decrements before displaying, so the first tick one second after the start shows 5
            // rather than 6.
            remainingSeconds--;
            TextView tvTip = dialog.findViewById(R.id.tv_tip);
            if (tvTip != null) {
                tvTip.setText(activity.getString(R.string.tv_download_guide_countdown_format, Math.max(0, remainingSeconds)));
            }
            // Reschedules itself only while time remains; the tick that reaches 0 shows 0 and
            // posts nothing more.
            if (remainingSeconds > 0) {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public TvDownloadGuideDialogHelper(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        show(true);
    }

    public void show(boolean autoCloseEnabled) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // A second call while the dialog is showing is ignored, so the earlier auto-close choice
        // stays in effect.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        this.autoCloseEnabled = autoCloseEnabled;

        View root = LayoutInflater.from(activity).inflate(R.layout.dialog_tv_download_guide, null, false);
        TextView tvHighlight = root.findViewById(R.id.tv_highlight);
        TextView tvTip = root.findViewById(R.id.tv_tip);
        View contentPanel = root.findViewById(R.id.layout_download_guide_content_panel);
        View qrCardContainer = root.findViewById(R.id.layout_qr_card);
        ImageView ivQrCode = root.findViewById(R.id.iv_qr_code);
        applyHighlightAnimation(tvHighlight);
        applyTipText(tvTip, autoCloseEnabled);

        dialog = new Dialog(activity);
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(true);
        // Fires for dismiss() as well as for a touch outside or a back press, so cleanup and the
        // listener run on every path.
        dialog.setOnDismissListener(this::handleDialogDismissed);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.show();

        // Runs after setContentView and show, once the views are attached and the window exists.
        applyDialogSize(dialog, contentPanel, qrCardContainer, ivQrCode);

        if (autoCloseEnabled) {
            startAutoCloseCountdown();
        }
    }

    public void dismiss() {
        stopAutoCloseCountdown();
        stopHighlightAnimation();
        if (dialog != null) {
            // The dismiss callback arrives later with this.dialog already null, so its cleanup
            // still runs harmlessly and the listener is still notified.
            dialog.dismiss();
            dialog = null;
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void setOnDismissListener(OnDismissListener listener) {
        this.onDismissListener = listener;
    }

    private void handleDialogDismissed(DialogInterface dialog) {
        // The callback is posted, so a dialog shown again in between is left running.
        if (this.dialog == null || this.dialog == dialog) {
            stopAutoCloseCountdown();
            stopHighlightAnimation();
            this.dialog = null;
        }
        // Called for every dismissal, including that of a dialog already replaced by a newer one.
        if (onDismissListener != null) {
            onDismissListener.onDismiss();
        }
    }

    private void applyDialogSize(Dialog dialog, View contentPanel, View qrCardContainer, ImageView ivQrCode) {
        if (dialog == null || dialog.getWindow() == null || contentPanel == null || qrCardContainer == null || ivQrCode == null) {
            return;
        }

        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        // Example: 1920x1080 gives 1.78, which is wide, so width is 1305 and height 540. 1280x800
        // gives 1.6, so width is 921 and height 448.
        float aspectRatio = screenWidth / (float) screenHeight;
        boolean wideScreen = aspectRatio >= 1.7f;
        int dialogWidth = (int) (screenWidth * (wideScreen ? 0.68f : 0.72f));
        int dialogHeight = (int) (screenHeight * (wideScreen ? 0.50f : 0.56f));
        // Only the width is fixed on the window; the height follows the content panel, which gets
        // an explicit height below.
        dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        ViewGroup.LayoutParams panelParams = contentPanel.getLayoutParams();
        panelParams.width = dialogWidth;
        panelParams.height = dialogHeight;
        contentPanel.setLayoutParams(panelParams);

        // Subtracts a 20dp margin twice. At density 2 that is 540 - 80 = 460, and min(460, 1305 *
        // 0.42 = 548) makes a square card of 460px.
        int availableQrHeight = dialogHeight - Math.round(20f * activity.getResources().getDisplayMetrics().density) * 2;
        int qrOuterSize = Math.min(availableQrHeight, (int) (dialogWidth * 0.42f));
        ViewGroup.LayoutParams qrCardParams = qrCardContainer.getLayoutParams();
        qrCardParams.width = qrOuterSize;
        qrCardParams.height = qrOuterSize;
        qrCardContainer.setLayoutParams(qrCardParams);

        ViewGroup.LayoutParams qrParams = ivQrCode.getLayoutParams();
        // The QR image fills the square card, so its size comes entirely from the card.
        qrParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        qrParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        ivQrCode.setLayoutParams(qrParams);
    }

    private void applyHighlightAnimation(TextView tvHighlight) {
        if (tvHighlight == null) {
            return;
        }
        stopHighlightAnimation();
        tvHighlight.setText(R.string.tv_download_guide_highlight);
        // Posted so the animation starts only once the view is attached and shown.
        tvHighlight.post(() -> startHighlightAnimation(tvHighlight));
    }

    private void startHighlightAnimation(TextView tvHighlight) {
        if (tvHighlight == null) {
            return;
        }
        // The gradient spans exactly the measured text width from x = 0, so a width of zero means
        // nothing to animate.
        float textWidth = tvHighlight.getPaint().measureText(tvHighlight.getText().toString());
        if (textWidth <= 0) {
            return;
        }

        // The first and last colours match, so the strip begins and ends on the same hue.
        int[] colors = new int[]{
                Color.parseColor("#FF6B6B"),
                Color.parseColor("#FFD93D"),
                Color.parseColor("#6BCB77"),
                Color.parseColor("#4D96FF"),
                Color.parseColor("#B980F0"),
                Color.parseColor("#FF6B6B")
        };
        LinearGradient gradient = new LinearGradient(0, 0, textWidth, 0, colors, null, Shader.TileMode.CLAMP);
        tvHighlight.getPaint().setShader(gradient);
        Matrix matrix = new Matrix();

        // Slides the gradient right by up to one text width every 2.2 seconds, forever. With
        // CLAMP, the area left of the shifted strip takes the edge colour.
        highlightAnimator = ValueAnimator.ofFloat(0f, textWidth);
        highlightAnimator.setDuration(2200);
        highlightAnimator.setRepeatCount(ValueAnimator.INFINITE);
        highlightAnimator.setInterpolator(new LinearInterpolator());
        highlightAnimator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            matrix.setTranslate(value, 0);
            gradient.setLocalMatrix(matrix);
            // Changing the shader's matrix does not redraw by itself, so the view is invalidated
            // on each frame.
            tvHighlight.invalidate();
        });
        highlightAnimator.start();
    }

    private void stopHighlightAnimation() {
        if (highlightAnimator != null) {
            // Cancelling stops the updates, but the shader stays set on the paint at its last
            // offset.
            highlightAnimator.cancel();
            highlightAnimator = null;
        }
    }

    private void startAutoCloseCountdown() {
        // Clears any pending ticks first, so a restart cannot run two countdown chains at once.
        stopAutoCloseCountdown();
        remainingSeconds = AUTO_CLOSE_SECONDS;
        TextView tvTip = dialog == null ? null : dialog.findViewById(R.id.tv_tip);
        if (tvTip != null) {
            tvTip.setText(activity.getString(R.string.tv_download_guide_countdown_initial));
        }
        handler.postDelayed(countdownRunnable, 1000);
        handler.postDelayed(autoDismissRunnable, AUTO_CLOSE_SECONDS * 1000L);
    }

    private void stopAutoCloseCountdown() {
        handler.removeCallbacks(countdownRunnable);
        handler.removeCallbacks(autoDismissRunnable);
        // Resetting here keeps a stray tick from resuming an old count.
        remainingSeconds = 0;
    }

    private void applyTipText(TextView tvTip, boolean autoCloseEnabled) {
        if (tvTip == null) {
            return;
        }
        // Auto-close starts with the same initial countdown text that startAutoCloseCountdown
        // sets; otherwise a manual-close hint is shown.
        if (autoCloseEnabled) {
            tvTip.setText(activity.getString(R.string.tv_download_guide_countdown_initial));
        } else {
            tvTip.setText(activity.getString(R.string.tv_download_guide_tip_manual));
        }
    }

    public interface OnDismissListener {
        void onDismiss();
    }
}
