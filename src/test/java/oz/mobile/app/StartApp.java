/*
 * Runs the app once under Robolectric with native graphics, so the main menu can be drawn to a
 * real image.
 */
package oz.mobile.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would: the device clock set to now, CallGeneratorService created and
 * its binder handed to bindService, then the launcher activity brought to the screen. Prints the
 * calls list and writes a screenshot to target/main_menu.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Robolectric's clock does not follow the host clock by itself; setting it to now keeps
        // schedule times relative to the present.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(CallGeneratorService.class.getName());
        intent.setClass(app, CallGeneratorService.class);
        CallGeneratorService service = Robolectric.buildService(CallGeneratorService.class, intent).create().get();
        // Registers this service's binder so that a bindService call from the activity connects to
        // this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CallGeneratorService.class), service.onBind(intent));

        MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.linearLayoutRoot);
        System.out.println("Calls:");
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Each row is expected to carry its ScheduleTask as tag; a row without one would throw
            // at isActive.
            ScheduleTask task = (ScheduleTask) row.getTag();
            System.out.println("  " + ((TextView) row.findViewById(R.id.textViewScheduleTime)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.textViewCallerName)).getText()
                    + "  " + (task.isActive() ? "on" : "off"));
        }

        View root = activity.getWindow().getDecorView();
        // Measuring with EXACTLY at 480 by 800 and laying out to the same box makes the view fill
        // the bitmap created below.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; without a target folder the
        // stream throws.
        FileOutputStream out = new FileOutputStream("target/main_menu.png");
        // PNG is lossless, so the quality of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: target/main_menu.png");
    }
}
