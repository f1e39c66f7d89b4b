/*
 * Renders the page at index from core into the image and reports each turn to the activity's
 * pageNum and to an optional listener. Touch handling only decides the direction of the turn.
 */
package com.artifex.mupdfdemo;

import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows one page of the document at a time, fitted to the view. A tap on the right half turns to
 * the next page, one on the left half to the previous page.
 */
public class MuPDFReaderView extends ImageView {
    private final MuPDFActivity activity;
    private final MuPDFCore core;
    /**
     * The 0-based index of the page drawn; it stays 0 until the first goToIndex.
     */
    private int index;
    private SelectivePageChangeRequestListener listener;

    public MuPDFReaderView(MuPDFActivity activity, MuPDFCore core) {
        super(activity);
        this.activity = activity;
        this.core = core;
    }

    public void setSelectivePageChangeRequestListener(SelectivePageChangeRequestListener listener) {
        this.listener = listener;
    }

    public void goToIndex(int i) {
        // Out-of-range requests, such as a tap past the last page, change nothing and do not reach
        // the listener.
        if (i < 0 || i >= core.countPages())
            return;
        index = i;
        setImageBitmap(core.drawPage(i));
        // The listener reads pageNum, so it is set first.
        activity.pageNum = i + 1;
        if (listener != null)
            listener.onPageChangeRequest();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lift turns a page, so each tap turns once; returning true for every event keeps
        // the view receiving the gesture after ACTION_DOWN. Example: with a width of 1000, x 750
        // goes to index + 1, while x exactly 500 is not past the middle and goes back.
        if (event.getAction() == MotionEvent.ACTION_UP)
            goToIndex(event.getX() > getWidth() / 2f ? index + 1 : index - 1);
        return true;
    }
}
