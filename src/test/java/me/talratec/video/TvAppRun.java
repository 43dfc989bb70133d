/*
 * Runs the whole app under Robolectric for inspection, without assertions. It starts
 * TvBackendServer and launches the activity the manifest names for the leanback launcher. It then
 * waits until the home grid has items or the loading overlay shows, prints the visible texts of
 * the screen and of each open dialog, and saves a screenshot. The backend is stopped in a finally
 * block, so a failed launch does not leave it running.
 */
package me.talratec.video;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stub.backend.TvBackendServer;

/**
 * The start command's host (README): runs the app in Robolectric as a device would, against the
 * backend stand-in, and prints what the home screen shows. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
public class TvAppRun {

    @Test
    public void run() throws Exception {
        TvBackendServer backend = TvBackendServer.start();
        try {
            // The launcher entry comes from the manifest, as on a device.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // Resolving through the package manager launches whichever activity the manifest
            // registers, so this run follows the manifest without edits here.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
            Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            RecyclerView grid = activity.findViewById(R.id.rv_vods);
            // Either condition ends the wait: items in the grid on a normal start, or the visible
            // overlay when loading failed or the list came back empty.
            TvTestHost.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0
                    || activity.findViewById(R.id.layout_loading).getVisibility() == View.VISIBLE);
            // A further 100 ms lets work posted after the first result run before the screen is
            // read.
            TvTestHost.idleFor(100L);

            System.out.println("== " + launcher.getSimpleName() + " ==");
            print(activity.getWindow().getDecorView());
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    System.out.println("== dialog ==");
                    print(dialog.getWindow().getDecorView());
                }
            }
            screenshot(activity.getWindow().getDecorView(), new File("target/home.png"));
        } finally {
            backend.stop();
        }
    }

    private static void print(View root) {
        // TvScreenViews.texts joins the texts with '|', so splitting on it prints one text per
        // line, with line breaks inside a text flattened to spaces.
        for (String text : TvScreenViews.texts(root).split("\\|")) {
            System.out.println("  " + text.replace('\n', ' '));
        }
    }

    private static void screenshot(View root, File file) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file.getAbsolutePath());
        } catch (Throwable t) {
            System.out.println("no screenshot in this graphics mode: " + t);
        }
    }
}
