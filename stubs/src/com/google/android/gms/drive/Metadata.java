// Stand-in for Google Play services' legacy Drive metadata (see Drive): read from a Drive v3 file.
package com.google.android.gms.drive;

import com.google.api.services.drive.model.File;

import java.util.Date;

public class Metadata {
    private final File file;

    Metadata(File file) {
        this.file = file;
    }

    public String getTitle() {
        return file.getName();
    }

    public long getFileSize() {
        return file.getSize() == null ? 0 : file.getSize();
    }

    public DriveId getDriveId() {
        return new DriveId(file.getId());
    }

    public Date getModifiedDate() {
        return file.getModifiedTime() == null ? null : new Date(file.getModifiedTime().getValue());
    }
}
