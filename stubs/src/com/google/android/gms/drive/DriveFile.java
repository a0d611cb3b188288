// Stand-in for Google Play services' legacy Drive file (see Drive): opening reads its content from the Drive v3 store.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public class DriveFile implements DriveResource {
    public static final int MODE_READ_ONLY = 268435456;

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }

    private final String id;

    DriveFile(String id) {
        this.id = id;
    }

    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
            DownloadProgressListener listener) {
        // Mode and listener are ignored here. The whole content comes from one request, and no
        // progress is reported, unlike the real API.
        return new PendingResult<>(() -> {
            try {
                return new DriveApi.DriveContentsResult(new Status(Status.SUCCESS),
                        new DriveContents(Drive.v3(client).files().get(id).executeMediaAsInputStream()));
            } catch (IOException e) {
                return new DriveApi.DriveContentsResult(new Status(Status.INTERNAL_ERROR), null);
            }
        });
    }
}
