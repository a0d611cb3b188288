// Stand-in for Google Play services' legacy Drive API entry points and results (see Drive).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class DriveApi {

    public static class MetadataBufferResult implements Result {
        private final Status status;
        private final MetadataBuffer buffer;

        MetadataBufferResult(Status status, MetadataBuffer buffer) {
            this.status = status;
            this.buffer = buffer;
        }

        public Status getStatus() {
            return status;
        }

        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }

        public void release() {
            if (buffer != null) buffer.release();
        }
    }

    public static class DriveContentsResult implements Result {
        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }

    /** Nothing is cached here, so there is nothing to sync: every query reads the store. */
    public PendingResult<Status> requestSync(GoogleApiClient client) {
        // This does not contact Drive. It gives INTERNAL_ERROR when the client is not connected
        // and success otherwise, where the real call syncs with the server.
        return new PendingResult<>(() -> new Status(client.isConnected() ? Status.SUCCESS : Status.INTERNAL_ERROR));
    }

    public DriveFolder getAppFolder(GoogleApiClient client) {
        return new DriveFolder("appDataFolder");
    }
}
