// Stand-in for Google Play services' legacy Drive resource (see Drive).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Result;

public interface DriveResource {
    interface MetadataResult extends Result {
        Metadata getMetadata();
    }
}
