/*
 * Launches the app's launcher activity under Robolectric with native graphics, prints the text of
 * each visible view on its first screen and on each dialog shown over it, then draws the screen
 * and those dialogs into a 1080 by 1920 bitmap saved as target/start.png. A CloudServer is started
 * before the activity is built and stopped after the screenshot step. Any failure while drawing or
 * writing only skips the screenshot.
 */
package dorberix.verbtex;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import dorberix.verbtex.common.utility.Constant;
import server.CloudServer;

/**
 * The start command (README): launches the manifest's launcher activity under Robolectric, prints what
 * its first screen shows and writes target/start.png where native graphics runs. The cloud server stand-in
 * (stubs/server) runs meanwhile on a loopback port, its data in target/cloud-server, for the Cloud button.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        CloudServer server = CloudServer.start(new File("target/cloud-server"));
        CloudServer.pointClientAt(server);
        System.out.println("== cloud server stand-in: " + Constant.SERVER_ADDRESS);
        // An implicit MAIN/LAUNCHER intent limited to this package; the first match is taken as
        // the launcher, and get(0) throws if none is declared.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<?> activityClass = Class.forName(launcher.activityInfo.name);
        // The same intent, made explicit with the resolved class, becomes the activity's own
        // intent; setup() drives it through create, start and resume.
        android.app.Activity activity = Robolectric.buildActivity(activityClass.asSubclass(android.app.Activity.class),
                main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name)).setup().get();
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + ": " + activity.getTitle());
        print(root);
        // Dialogs that the first screen shows over it (on a fresh start, the terms of use).
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (Dialog dialog : dialogs) {
            System.out.println("== dialog:");
            print(dialog.getWindow().getDecorView());
        }
        try {
            // Measures and lays out the decor view at exactly the bitmap's size, so draw has sizes
            // to work with.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            // Each dialog dims the screen and is drawn at its foot, so the screen stays in view.
            for (Dialog dialog : dialogs) {
                View view = dialog.getWindow().getDecorView();
                // Dialogs get an exact width of 960 and at most 1600 of height; with a 60-pixel
                // inset on each side, 60 + 960 + 60 = 1080 fills the width.
                view.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST));
                view.layout(0, 0, 960, view.getMeasuredHeight());
                // Black at alpha 0x99 (153 of 255) over all that is drawn so far, so a later
                // dialog also dims earlier ones.
                canvas.drawColor(0x99000000);
                canvas.save();
                // Puts the dialog's bottom 60 pixels above the bitmap's: one measured 500 high
                // starts at y = 1920 - 60 - 500 = 1360. save and restore keep offsets from adding
                // up across dialogs.
                canvas.translate(60, 1920 - 60 - view.getMeasuredHeight());
                view.draw(canvas);
                canvas.restore();
            }
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: " + png.getAbsolutePath());
        } catch (Throwable t) {
            System.out.println("== no screenshot: " + t);
        }
        server.stop();
    }

    /**
     * Walks the tree depth first, printing each visible TextView or subclass with newlines
     * flattened to spaces; a view that is not VISIBLE hides its whole subtree, and empty text is
     * skipped.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
