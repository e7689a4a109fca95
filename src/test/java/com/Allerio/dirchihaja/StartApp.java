/*
 * Finds the launcher activity from the package manager's launch intent, loads that class by name
 * and brings it up through Robolectric. It then waits until the track list shows rows, prints the
 * rows, and draws the window into a bitmap.
 */
package com.Allerio.dirchihaja;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does: the manifest's launcher activity, with the services it starts.
 * Prints the titles that the screen lists and writes a screenshot to target/player-screen.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        AppHost host = new AppHost();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // The class name comes from the manifest, so this cast is unchecked.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(type, launch).setup().get();

        RecyclerView tracks = screen.findViewById(R.id.tracks);
        // The list can still be empty when setup returns. The host keeps running work until at
        // least one row exists.
        host.runUntil(() -> tracks.getChildCount() > 0);

        System.out.println(screen.getTitle());
        for(int i = 0; i < tracks.getChildCount(); i++) {
            // Each row is assumed to be a TextView. Any other view type fails this cast.
            System.out.println("  " + ((TextView) tracks.getChildAt(i)).getText());
        }

        View window = screen.getWindow().getDecorView();
        // The native graphics mode makes the draw produce real pixels at the decor view's laid-out
        // size.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The target directory must already exist relative to the working directory.
        try(OutputStream out = new FileOutputStream("target/player-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/player-screen.png");
    }
}
