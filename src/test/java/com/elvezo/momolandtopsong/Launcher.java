/*
 * Starts the main screen as a user opens it, prints its title, each visible row and the
 * now-playing line, and saves the drawn screen as a PNG. The Host is created before the activity,
 * so the app's static state is cleared and its services can be bound, and host.run() after setup
 * delivers the service intents the screen starts. Setting the system property track to a row index
 * clicks that row first, so the printout shows the player on that track.
 */
package com.elvezo.momolandtopsong;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as a user opens it, with Robolectric as its host: mvn -q test -Dtest=Launcher.
 * Prints what the screen shows and saves it to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws IOException {
        Host host = new Host();
        Audio358315 activity = Robolectric.buildActivity(Audio358315.class).setup().get();
        host.run();
        String track = System.getProperty("track");
        if (track != null) {
            activity.onItemClick(Integer.parseInt(track));
            host.run();
        }
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getSupportActionBar().getTitle());
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out are children, so a longer list prints just the
        // visible ones.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView status = (TextView) row.findViewById(R.id.row_status);
            // A row's status is printed in brackets only when its view is visible.
            System.out.println("  " + (i + 1) + ". " + text(row, R.id.row_title) + " - " + text(row, R.id.row_description)
                    + (status.getVisibility() == View.VISIBLE ? " [" + status.getText() + "]" : ""));
        }
        System.out.println("Now playing: " + text(screen, R.id.track_title)
                + "  " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
        // The bitmap takes the decor view's laid-out size; native graphics mode makes draw()
        // render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist, as it does after a Maven build.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
