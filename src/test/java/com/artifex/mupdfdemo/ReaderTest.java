/*
 * Checks the reader's start-up and navigation through MainActivity. It covers copying the bundled
 * document into app storage, opening it on a background task behind a progress dialog, page turns
 * by tap and by goToIndex, restoring the page after recreation, and the options menu. The document
 * is the asset arial.otf, copied under the same name into the files directory.
 */
package com.artifex.mupdfdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.weldalia.booksforge.gp.ngjune2015.R;
import com.weldalia.booksforge.magazines.gplay.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private File document;
    private byte[] bundled;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // This is the copy the app reads; tests write over it before launching to see how start-up
        // treats an existing file.
        document = new File(RuntimeEnvironment.getApplication().getFilesDir(), "arial.otf");
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("arial.otf")) {
            // The asset's bytes serve as the reference for a replaced copy and as the length for
            // the same-size case.
            bundled = in.readAllBytes();
        }
    }

    @Test
    public void opensTheBundledMagazineAtPageOne() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Before settling, the queued background work has not run, so the progress dialog still
        // shows.
        assertTrue(activity.getProgressDialog().isShowing());
        Host.settle();
        assertTrue(!activity.getProgressDialog().isShowing());
        assertEquals(1, activity.pageNum);
        assertEquals(20, activity.core.countPages());
        assertEquals(activity.getString(R.string.magazine_name), activity.getTitle());
        // The window carries FLAG_SECURE, which keeps its content out of screenshots.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void aFileOfAnotherSizeIsReplacedByTheBundledDocument() throws IOException {
        // A file whose length differs from the asset's is overwritten with the asset and opens at
        // page 1.
        Files.write(document.toPath(), "not a document".getBytes());
        MainActivity activity = Host.launch().get();
        assertArrayEquals(bundled, Files.readAllBytes(document.toPath()));
        assertEquals(1, activity.pageNum);
    }

    @Test
    public void aFileOfTheSameSizeThatIsNoDocumentShowsTheCannotOpenAlertThatClosesTheReader() throws IOException {
        // This file has the asset's length but is all zeros: it is left as it is, so a matching
        // length keeps the file, and opening it fails.
        byte[] junk = new byte[bundled.length];
        Files.write(document.toPath(), junk);
        MainActivity activity = Host.launch().get();
        assertArrayEquals(junk, Files.readAllBytes(document.toPath()));
        AlertDialog alert = Host.alert(activity.getString(com.artifex.mupdfdemo.R.string.cannot_open_document));
        // OK on the cannot-open alert finishes the activity.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tapsAndGoToIndexTurnPagesAndThePageSurvivesRecreation() {
        ActivityController<MainActivity> controller = Host.launch();
        MainActivity activity = controller.get();
        List<Integer> pagesSeenByListener = new ArrayList<>();
        // The listener reads pageNum, so the list records the value set before each call.
        activity.mDocView.setSelectivePageChangeRequestListener(() -> pagesSeenByListener.add(activity.pageNum));
        // A tap right of the middle goes from index 0 to 1, page 2; the later left tap goes from
        // index 2 back to 1.
        tap(activity.mDocView, 0.75f);
        assertEquals(2, activity.pageNum);
        activity.mDocView.goToIndex(2);
        assertEquals(3, activity.pageNum);
        tap(activity.mDocView, 0.25f);
        assertEquals(2, activity.pageNum);
        assertEquals(List.of(2, 3, 2), pagesSeenByListener);
        controller.recreate();
        Host.settle();
        // recreate gives a new instance, which must get page 2 from the saved state.
        assertNotEquals(activity, controller.get());
        assertEquals(2, controller.get().pageNum);
    }

    @Test
    public void theMenuOpensTheFacebookLink() {
        MainActivity activity = Host.launch().get();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // There is one item, and choosing it starts ACTION_VIEW with the link from the
        // facebook_link string.
        assertEquals(1, menu.size());
        activity.onOptionsItemSelected(menu.getItem(0));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.facebook_link)), opened.getData());
    }

    private static void tap(MuPDFReaderView view, float across) {
        float x = view.getWidth() * across, y = view.getHeight() / 2f;
        // Both events go through dispatchTouchEvent at mid-height; the down event is consumed and
        // only the up event turns the page.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }
}
