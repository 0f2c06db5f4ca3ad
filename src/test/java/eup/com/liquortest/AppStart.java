/*
 * Finds every MAIN/LAUNCHER activity through queryIntentActivities and builds each with its
 * launcher intent. After a fixed run it renders the decor view to a PNG under target/ and prints
 * the screen's label, class and its visible texts. GraphicsMode NATIVE makes draw() produce real
 * pixels instead of an empty bitmap.
 */
package eup.com.liquortest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README), not a test: starts each launcher entry of the app as Android does,
 * with the server stand-in, lets it run a few seconds, then writes its PNG and visible texts.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            Intent launcher = new Intent(main).setClassName(app, entry.activityInfo.name);
            Activity activity = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launcher)
                    .setup().get();
            // Forty rounds of a 100 ms real sleep plus 100 ms of looper time give background
            // threads four real seconds, while main-thread posts and delays advance by four
            // seconds too.
            for (int i = 0; i < 40; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            View root = activity.getWindow().getDecorView();
            // Running drawable transitions jump to their end so the image shows final states.
            root.jumpDrawablesToCurrentState();
            // The bitmap matches the laid-out decor view; createBitmap throws if either size is
            // zero.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String file = "target/start-" + activity.getClass().getSimpleName() + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + entry.loadLabel(app.getPackageManager()) + ", " + activity.getClass().getSimpleName() + " (" + file + ")");
            print(root);
        }
    }

    /**
     * Walks the tree depth-first, skipping hidden views with their subtrees, and prints each text,
     * or the hint in brackets when the text is empty, on one line.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String text = tv.getText().length() > 0 ? tv.getText().toString() : tv.getHint() == null ? "" : "[" + tv.getHint() + "]";
            if (text.length() > 0)
                System.out.println("  " + text.replace("\n", " "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
