// Stand-in for Google Play services' legacy Drive file contents (see Drive): the downloaded stream.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;
import java.io.InputStream;

public class DriveContents {
    private final InputStream in;

    DriveContents(InputStream in) {
        this.in = in;
    }

    public InputStream getInputStream() {
        return in;
    }

    public void discard(GoogleApiClient client) {
        try {
            in.close();
        } catch (IOException ignored) {
        }
    }
}
