/*
 * Starts LocalServer, launches the app through Device and, when watts.open names an entry of
 * activity_000_classes, taps that dashboard row and builds the activity the tap started. It then
 * pumps for three seconds, lays the screen out, draws its decor view into a 480 by 800 bitmap and
 * writes it to target/start.png, printing the path.
 */
package com.gartefen.Watts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the app as a device would, with the local server on, and
 * saves a picture of the screen. -Dwatts.open=NAME taps that dashboard entry first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        LocalServer.start();
        Device device = new Device();
        Activity screen = device.launch();

        String open = System.getProperty("watts.open", "");
        if (!open.isEmpty()) {
            // A name not in the array gives -1 here.
            int position = Arrays.asList(device.app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(open);
            ListView list = (ListView) screen.findViewById(R.id.list);
            list.performItemClick(list.getChildAt(position), position, position);
            Intent next = shadowOf(device.app).getNextStartedActivity();
            // null when the tap started no activity; the dashboard then stays the screen that is
            // drawn.
            if (next != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }
        // Lets the services and background tasks the screen started finish their work.
        long end = System.currentTimeMillis() + 3000;
        // The condition turns true once 3000 ms have passed since end was set, so the pump runs
        // about three seconds.
        device.pumpUntil(() -> System.currentTimeMillis() > end);

        Device.layOut(screen);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // NATIVE graphics mode lets this draw real pixels into the bitmap.
        screen.getWindow().getDecorView().draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + screen.getClass().getSimpleName() + "; screen saved to " + png);
    }
}
