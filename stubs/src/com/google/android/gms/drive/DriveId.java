// Stand-in for Google Play services' legacy Drive id (see Drive): a Drive v3 file id.
package com.google.android.gms.drive;

public final class DriveId {
    private final String id;

    DriveId(String id) {
        this.id = id;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(id);
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(id);
    }

    @Override
    public String toString() {
        return "DriveId:" + id;
    }
}
