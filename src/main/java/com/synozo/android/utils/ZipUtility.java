/*
 * Packs files into a zip archive and unpacks archives onto disk, either copying entry paths under
 * a location or sorting entries into folders by extension. The two-argument constructors each set
 * up one mode: a file list plus archive path for zip, or an archive path plus location for unzip
 * and unzipMedia. The second of these also creates the location at once. Both unzip methods pass
 * every entry name through _entryPath, which rejects a name that resolves outside the target. They
 * replace _files with the written paths only when every entry succeeds. Errors are logged, not
 * thrown.
 */
package com.synozo.android.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class ZipUtility {

    private static final String TAG = ZipUtility.class.getCanonicalName();
    /**
     * Chunk size in bytes for both the read buffer and the BufferedInputStream in zip().
     */
    private static final int BUFFER = 2048;

    private String _zipFile;
    private String _location;
    /**
     * Holds the input paths for zip(); unzip() and unzipMedia() overwrite it with the paths of the
     * files they wrote.
     */
    private List<String> _files;

    public ZipUtility() {
    }

    /**
     * Returns the field itself, so it is null after the no-argument constructor until an unzip
     * sets it.
     */
    public List<String> getFiles() {
        return _files;
    }

    public ZipUtility(List<String> files, String zipFile) {
        this._files = files;
        this._zipFile = zipFile;
    }

    /**
     * Location is joined to entry names by plain concatenation: "/sd/app/" with "a.txt" gives
     * "/sd/app/a.txt", while "/sd/app" gives "/sd/appa.txt".
     */
    public ZipUtility(String zipFile, String location) {
        _zipFile = zipFile;
        _location = location;

        // Creates the location directory itself, since _dirChecker("") resolves to _location
        // alone.
        _dirChecker("");
    }

    public void zip() {
        FileOutputStream mFileOutputStream = null;
        ZipOutputStream out = null;
        BufferedInputStream origin = null;
        try {
            mFileOutputStream = new FileOutputStream(_zipFile);
            out = new ZipOutputStream(new BufferedOutputStream(mFileOutputStream));
            byte data[] = new byte[BUFFER];

            // Files that do not exist are skipped without any log entry.
            for (String file : _files) {
                LogUtility.error(TAG, "Adding: " + file);
                if (new File(file).exists()) {
                    FileInputStream fi = new FileInputStream(file);
                    origin = new BufferedInputStream(fi, BUFFER);
                    // The entry keeps only the part after the last "/", so "/a/x.txt" and
                    // "/b/x.txt" both become "x.txt"; the second raises a duplicate-entry
                    // ZipException, which the catch logs, ending the archive there.
                    ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                }
            }
            // Closing here writes the zip central directory; the closeQuietly calls in finally
            // matter on the error path.
            out.close();
        } catch (Exception e) {
            LogUtility.error(TAG, e);
        } finally {
            IOUtils.closeQuietly(origin);
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(mFileOutputStream);
        }
    }

    public void unzip() {
        ZipInputStream zin = null;
        FileOutputStream fout = null;
        try {
            FileInputStream fin = new FileInputStream(_zipFile);
            zin = new ZipInputStream(fin);
            ZipEntry ze = null;
            // Collects written paths locally so _files is replaced only after the whole archive
            // unpacks without an exception.
            List<String> _filesT = new ArrayList<>();
            while ((ze = zin.getNextEntry()) != null) {

                LogUtility.error(TAG, "Unzipping " + ze.getName());

                if (ze.isDirectory()) {
                    // The returned path is discarded; the call is made so that a directory name
                    // resolving outside the location throws before _dirChecker creates it.
                    _entryPath(_location, ze.getName());
                    _dirChecker(ze.getName());
                } else {
                    String filePath = _entryPath(_location, ze.getName());
                    _filesT.add(filePath);
                    // Parent folders from the entry name, such as "a/b/" for "a/b/c.txt", must
                    // exist before the FileOutputStream below opens the file.
                    _dirChecker(FilenameUtils.getFullPath(ze.getName()));
                    fout = new FileOutputStream(filePath);
                    // Copies one byte per read call until the current entry ends, where read
                    // returns -1.
                    for (int c = zin.read(); c != -1; c = zin.read()) {
                        fout.write(c);
                    }

                    zin.closeEntry();
                    fout.close();

                }
            }
            _files = _filesT;
            zin.close();
        } catch (Exception e) {
            LogUtility.error(TAG, "unzip", e);
        } finally {
            IOUtils.closeQuietly(fout);
            IOUtils.closeQuietly(zin);
        }
    }

    /**
     * Scans the stream for an entry named fileName plus ".json" and returns its text decoded as
     * UTF-8. If several entries match, the last one wins. Null comes back when none matches or any
     * exception occurs, and on success the caller's stream is closed along with the
     * ZipInputStream.
     */
    public String unzipToString(InputStream _zipStream, String fileName) {
        String jsonString = null;
        try {
            ZipInputStream zin = new ZipInputStream(_zipStream);
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                LogUtility.error(TAG, "Unzipping " + ze.getName());

                if (ze.isDirectory()) {
                } else {
                    if (ze.getName().equals(fileName + ".json")) {
                        jsonString = org.apache.commons.io.IOUtils.toString(zin, "UTF-8");
                        zin.closeEntry();
                    }
                }
            }
            zin.close();
        } catch (Exception e) {
        } finally {
        }
        return jsonString;
    }

    // Unzips each entry into a folder chosen by its media type
    public void unzipMedia() {
        ZipInputStream zin = null;
        FileOutputStream fout = null;
        try {
            FileInputStream fin = new FileInputStream(_zipFile);
            zin = new ZipInputStream(fin);
            ZipEntry ze;
            List<String> _filesT = new ArrayList<>();
            while ((ze = zin.getNextEntry()) != null) {
                LogUtility.error(TAG, "Unzipping " + ze.getName());
                // Directory entries have no extension, so they, like any extension other than m4a
                // and mp4, fall to the default case.
                String extension = FilenameUtils.getExtension(ze.getName());
                String mediaType;
                switch (extension) {
                    case "m4a":
                        mediaType = "Localily Audio";
                        break;
                    case "mp4":
                        mediaType = "Localily Video";
                        break;
                    default:
                        mediaType = "Localily Image";
                }
                if (ze.isDirectory()) {
                   // Directory entries are checked and created directly under the location, not
                   // inside a media folder.
                   _entryPath(_location, ze.getName());
                   _dirChecker(ze.getName());
                } else {
                    // For example, location "/sd/app/" and entry "a.mp4" give "/sd/app/Localily
                    // Video/a.mp4". The media folder and any subfolder named in the entry are
                    // created here if absent.
                    String filePath = _entryPath(_location + mediaType + File.separator, ze.getName());
                    _filesT.add(filePath);
                    _dirChecker(mediaType + File.separator + FilenameUtils.getFullPath(ze.getName()));
                    fout = new FileOutputStream(filePath);
                    for (int c = zin.read(); c != -1; c = zin.read()) {
                        fout.write(c);
                    }

                    zin.closeEntry();
                    fout.close();

                }
            }
            _files = _filesT;
            zin.close();

        } catch (Exception e) {
            LogUtility.error(TAG, "unzip", e);
        } finally {
            IOUtils.closeQuietly(fout);
            IOUtils.closeQuietly(zin);
        }
    }

    /**
     * Returns base + name unchanged, after checking that its canonical form equals the containing
     * directory or lies inside it; otherwise throws IOException. For base "/sd/app/" and name
     * "../x" the target resolves to "/sd/x", which lacks the prefix "/sd/app/", so it throws.
     */
    private static String _entryPath(String base, String name) throws IOException {
        String path = base + name;
        // An empty base checks against the working directory; a base without a trailing separator
        // acts as a file-name prefix, so its parent directory is used instead.
        File dir = base.isEmpty() ? new File(".") : new File(base);
        if (!base.isEmpty() && !base.endsWith("/") && !base.endsWith(File.separator)) {
            dir = dir.getAbsoluteFile().getParentFile();
        }
        String dirPath = dir.getCanonicalPath();
        String targetPath = new File(path).getCanonicalPath();
        // Adding the separator keeps "/sd/app2/x" from passing a "/sd/app" check by plain prefix
        // match.
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        if (!targetPath.equals(dirPath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + name);
        }
        return path;
    }

    /**
     * Joins dir onto _location by concatenation and creates every missing level with mkdirs; an
     * existing directory is left alone, and a failed mkdirs goes unreported.
     */
    private void _dirChecker(String dir) {
        File f = new File(_location + dir);

        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    /**
     * Creates only the last folder level of the entry's path under _location, since mkdir does not
     * create missing parents.
     */
    private void createEntryFolder(String entryName) {
        String folder = FilenameUtils.getFullPathNoEndSeparator(entryName);
        if (!folder.isEmpty()) {
            File f = new File(_location + folder);
            if (!f.exists()) {
                f.mkdir();
            }
        }

    }

    /**
     * A file counts as valid when ZipFile can open it, which reads its central directory; entries
     * are not decompressed, and an error on close still returns true.
     */
    public static boolean isValid(File zipFile) {
        ZipFile zipfile;
        try {
            zipfile = new ZipFile(zipFile);
        } catch (IOException e) {
            return false;
        }
        try {
            zipfile.close();
        } catch (IOException e) {
        }
        return true;
    }

    /**
     * Writes a new archive at zipFile, replacing any existing file, holding a single empty
     * directory entry named name plus "/".
     */
    public static void createDirectory(String zipFile, String name) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(zipFile);
            ZipOutputStream zipOut = new ZipOutputStream(fos);
            zipOut.putNextEntry(new ZipEntry(name + "/"));
            zipOut.closeEntry();
            zipOut.close();

        } catch (FileNotFoundException ex) {
            LogUtility.error(TAG, "cd: ", ex);
        } catch (IOException ex) {
            LogUtility.error(TAG, "cd: ", ex);
        } finally {
            IOUtils.closeQuietly(fos);
        }

    }

}
