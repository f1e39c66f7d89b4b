/*
 * Base reader activity: a subclass opens a document into core, then calls createUI, which builds a
 * MuPDFReaderView over core and turns to the saved page or the first. The view writes the 1-based
 * pageNum back into this activity on every turn, and onSaveInstanceState stores it so that
 * createUI can restore it after recreation. The class also gives helpers for opening a document,
 * for checking and copying files in app storage, and a single menu item that opens an external
 * link.
 */
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The reader: shows the pages of core in mDocView. Subclasses open the document and call createUI
 * once core is ready.
 */
public abstract class MuPDFActivity extends Activity {
    protected MuPDFCore core;
    protected MuPDFReaderView mDocView;
    /** The 1-based number of the page shown. */
    protected int pageNum;
    protected AlertDialog.Builder mAlertBuilder;
    protected ProgressDialog progressDialog;
    protected AsyncTask<Integer, Integer, Void> copyFileTask;

    public abstract void requestPassword(Bundle savedInstanceState);

    protected abstract String getFacebookLink();

    protected abstract String getMagazineNameEn();

    /** The index of the last page that may be read; every page in the base. */
    protected int getLastFreePage() {
        // Needs core to be open already; with 20 pages it gives 19.
        return core.countPages() - 1;
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public void createUI(Bundle savedInstanceState) {
        mDocView = new MuPDFReaderView(this, core);
        setContentView(mDocView);
        setTitle(getMagazineNameEn());
        // A saved pageNum is 1-based, but goToIndex takes a 0-based index, hence the minus one:
        // saved 3 turns to index 2. A bundle without the key gives 1 - 1 = 0, the same as a fresh
        // start.
        mDocView.goToIndex(savedInstanceState == null ? 0 : savedInstanceState.getInt("pageNum", 1) - 1);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pageNum is only set by the view's page turns, so it is saved only once the view exists;
        // otherwise createUI falls back to index 0.
        if (mDocView != null)
            outState.putInt("pageNum", pageNum);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.facebook);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item opens the link, since the menu holds only the one item added above.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getFacebookLink())));
        return true;
    }

    /** Opens the document at path, or gives null when it is no document. */
    protected MuPDFCore openFile(String path) {
        try {
            // Any exception from the constructor, not just a bad format, ends in null, so callers
            // must check for it.
            return new MuPDFCore(path);
        } catch (Exception e) {
            return null;
        }
    }

    protected boolean fileExistance(String name) {
        return new File(getFilesDir(), name).exists();
    }

    protected void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KiB chunks until the end of the stream; neither stream is closed here, which
        // is left to the caller.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
    }

    protected void setFontStyle(Context context, TextView view) {
        view.setTypeface(Typeface.SANS_SERIF);
    }
}
