// Stand-in for Google Play services' legacy Drive query result list (see Drive).
package com.google.android.gms.drive;

import com.google.api.services.drive.model.File;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MetadataBuffer implements Iterable<Metadata> {
    private final List<Metadata> items = new ArrayList<>();

    MetadataBuffer(List<File> files) {
        if (files != null) for (File f : files) items.add(new Metadata(f));
    }

    @Override
    public Iterator<Metadata> iterator() {
        return items.iterator();
    }

    public void release() {
        items.clear();
    }
}
