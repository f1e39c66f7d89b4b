/*
 * Host.setUp and Host.launch do all the driving, and the rest only reads. It prints the title, the
 * page count when a document opened and any alert still showing, then draws the decor view.
 */
package com.artifex.mupdfdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.weldalia.booksforge.magazines.gplay.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the launcher activity in Robolectric, its host here, lets its background work
 * finish, prints what the screen shows and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host.setUp();
        MainActivity activity = Host.launch().get();
        System.out.println("Title: " + activity.getTitle());
        // core and mDocView stay null when start-up ends on an alert, so the page line is printed
        // only when both exist.
        if (activity.core != null && activity.mDocView != null)
            System.out.println("Page " + activity.pageNum + " of " + activity.core.countPages());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null && alert.isShowing())
            System.out.println("Dialog: " + shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage());
        View screen = activity.getWindow().getDecorView();
        // Native graphics mode makes draw produce real pixels; the bitmap matches the decor view's
        // laid-out size.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect; the path is relative to the
            // working directory, and the target directory must exist or FileOutputStream throws.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }
}
