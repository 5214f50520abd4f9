/*
 * Runs the app against a LightController over Phone's fromApp and toApp streams, starting with
 * four saved channel names and a state bitmask of 0x15. It launches, taps Go, hands the bonded
 * device to found(), then lets 3000 pass so that polls and answers can move between the two. It
 * prints each main-screen row's name with its power and strobe switch, then draws the whole window
 * into a PNG.
 */
package com.dravavo.Raxiom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dravavo.trigger.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import controller.LightController;

/**
 * Starts the app as a phone would: Bluetooth on, the light controller "Trigger" bonded and in
 * range (the stand-in in stubs/), then Go. Prints what the screen shows and saves it to
 * target/start.png. Run: mvn -q test -Dtest=Start
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends Phone {

    @Test
    public void start() throws Exception {
        // commit() writes synchronously, so the names are stored before the activity reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("strings", 0).edit()
                .putString("aac1", "Stage left").putString("aac2", "Stage right")
                .putString("aac3", "Backdrop").putString("aac4", "Floor").commit();
        // Under LightController's bitmask layout, 0x15 sets bits 0, 2 and 4: power on for channels
        // 1 and 3 and strobe on for channel 1. The thread is a daemon, so it does not keep the
        // test JVM alive.
        new LightController(fromApp, toApp, 0x15).start();

        launch();
        view(R.id.PORTGO1).performClick();
        found(trigger);
        run(3000);

        System.out.println("Status: " + text(R.id.PORTmainTextconnect));
        // Each row holds one channel's name view, then its power image, then its strobe image, for
        // channels 1 to 4 in order.
        int[][] rows = {
                {R.id.PORTACC11, R.id.PORTpower11_image, R.id.PORTstrobe11_image},
                {R.id.PORTACC12, R.id.PORTpower12_image, R.id.PORTstrobe12_image},
                {R.id.PORTACC13, R.id.PORTpower13_image, R.id.PORTstrobe13_image},
                {R.id.PORTACC14, R.id.PORTpower14_image, R.id.PORTstrobe14_image}};
        for (int[] row : rows) {
            System.out.println(text(row[0]) + ": power " + state(row[1]) + ", strobe " + state(row[2]));
        }
        View screen = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Writing fails unless the target directory already exists; try-with-resources closes the
        // file even if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private String state(int id) {
        // Any drawable other than the on switch, including none, is reported as off.
        return image(id) == R.drawable.ios7_switch_on ? "on" : "off";
    }
}
