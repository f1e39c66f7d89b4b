/*
 * Keeps a private copy of the bundled asset arial.otf in the app's files directory and opens that
 * copy as the document core. copyDocument writes the copy and prepareMuPDFCore reads it from the
 * same path, so the copy must exist before the core is opened.
 */
package com.weldalia.booksforge.magazines.assets;

import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity
        extends com.weldalia.booksforge.magazines.MainActivity
{
    @Override
    protected void prepareMuPDFCore(Bundle savedInstanceState) {
        if (core == null) {
            // Parsing and then decoding the encoded path gives back the plain filesystem path. The
            // core is opened only while it is still null.
            Uri uri = Uri.parse(getFilesDir() + "/arial.otf");
            core = openFile(Uri.decode(uri.getEncodedPath()));
        }
    }

    @Override
    protected void copyDocument() {
        AssetManager asset = getAssets();
        File file = new File(getFilesDir(), "/arial.otf");
        try (InputStream is = asset.open(file.getName()))
        {
            // The asset is copied only when the file is absent or its length differs from
            // is.available(); otherwise the existing copy is kept. Any failure is logged and
            // swallowed.
            if (!fileExistance(file.getName()) || file.length() != is.available())
            {
                try (OutputStream os = openFileOutput(file.getName(), MODE_PRIVATE))
                {
                    copyFile(is, os);
                    os.flush();
                }
            }
        }
        catch(Exception e)
        {
            Log.e("tag", "copyDocument failed", e);
        }
    }

}
