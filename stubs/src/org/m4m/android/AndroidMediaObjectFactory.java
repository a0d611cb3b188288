// Stand-in for m4m's Android media object factory (m4m is not served): opens a path or content URI; no EGL here.
package org.m4m.android;

import android.content.Context;

import org.m4m.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AndroidMediaObjectFactory {
    private final Context context;

    public AndroidMediaObjectFactory(Context context) {
        this.context = context;
    }

    /** No GL rendering here, so there is no EGL helper to hand out. */
    public Object getEglUtil() {
        return null;
    }

    public Context getContext() {
        return context;
    }

    public InputStream open(Uri uri) throws IOException {
        String s = uri.getString();
        return s.startsWith("/") ? new FileInputStream(s)
                : context.getContentResolver().openInputStream(android.net.Uri.parse(s));
    }
}
