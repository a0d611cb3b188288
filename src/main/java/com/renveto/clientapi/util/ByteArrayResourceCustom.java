/*
 * Wraps a byte array as a Spring resource that reports a file name, falling back to a generated
 * one when none is set.
 */
package com.renveto.clientapi.util;

import org.springframework.core.io.ByteArrayResource;

public class ByteArrayResourceCustom extends ByteArrayResource {

    private static final String fileNamePrefix = "image";

    private String fileName;

    @Override
    public String getFilename() {
        // A null or whitespace-only name yields "image" plus the current millisecond clock, built
        // anew on each call, so two calls can return different names.
        if (fileName == null || fileName.trim().equals(""))
            return getRandomFileName();
        else return fileName;
    }

    public String getRandomFileName() {
        return fileNamePrefix + System.currentTimeMillis();
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public ByteArrayResourceCustom(byte[] byteArray) {
        super(byteArray);
    }

    public ByteArrayResourceCustom(byte[] byteArray, String description) {
        super(byteArray, description);
    }

}
