package com.artifex.mupdfdemo;

import android.graphics.Bitmap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * Stand-in for MuPDF's native renderer, which cannot run here: it hands the document on to PDFBox.
 */
public class MuPDFCore {
    private final File file;
    private PDDocument document;

    /** Throws when the file is no PDF. */
    public MuPDFCore(String path) throws IOException {
        file = new File(path);
        try {
            document = Loader.loadPDF(file);
        } catch (InvalidPasswordException e) {
            document = null;
        }
    }

    public boolean needsPassword() {
        return document == null;
    }

    public boolean authenticatePassword(String password) {
        try {
            document = Loader.loadPDF(file, password);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public int countPages() {
        return document.getNumberOfPages();
    }

    public Bitmap drawPage(int page) {
        try {
            // Renders the whole page at a fixed 144 DPI into a new bitmap, unlike MuPDF, which
            // draws into a given bitmap at a given size.
            BufferedImage image = new PDFRenderer(document).renderImageWithDPI(page, 144);
            int w = image.getWidth(), h = image.getHeight();
            return Bitmap.createBitmap(image.getRGB(0, 0, w, h, null, 0, w), w, h, Bitmap.Config.ARGB_8888);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
