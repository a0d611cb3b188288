// Stand-in for Google Play services' legacy Drive folder (see Drive): children are listed in the Drive v3 store.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.IOException;

public class DriveFolder implements DriveResource {
    private final String id;

    DriveFolder(String id) {
        this.id = id;
    }

    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        return new PendingResult<>(() -> {
            String q = (query.q.isEmpty() ? "" : query.q + " and ") + "'" + id + "' in parents";
            try {
                // Only the appDataFolder space is searched, so children of a folder outside it are
                // not found here. The real API lists any folder's children.
                return new DriveApi.MetadataBufferResult(new Status(Status.SUCCESS), new MetadataBuffer(Drive.v3(client)
                        .files().list().setQ(q).setSpaces("appDataFolder")
                        .setFields("files(id,name,size,modifiedTime)").execute().getFiles()));
            } catch (IOException e) {
                return new DriveApi.MetadataBufferResult(new Status(Status.INTERNAL_ERROR), null);
            }
        });
    }
}
