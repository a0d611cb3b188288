// Stand-in for m4m's media composer (m4m, a video transcoder, is not served): copies the input file to the output, reporting progress.
package org.m4m;

import org.m4m.android.AndroidMediaObjectFactory;
import org.m4m.effects.RotateEffect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies source bytes to the target on its own thread instead of transcoding; effects and target
 * formats are ignored, and progress comes only for file-path sources.
 */
public class MediaComposer {
    private final AndroidMediaObjectFactory factory;
    private final IProgressListener listener;
    private Uri source;
    private String target;

    public MediaComposer(AndroidMediaObjectFactory factory, IProgressListener listener) {
        this.factory = factory;
        this.listener = listener;
    }

    public void addSourceFile(Uri uri) {
        source = uri;
    }

    public void setTargetFile(String path) {
        target = path;
    }

    public void addVideoEffect(RotateEffect effect) {
    }

    public void setTargetVideoFormat(VideoFormat format) {
    }

    public void setTargetAudioFormat(AudioFormat format) {
    }

    public void start() {
        new Thread(() -> {
            listener.onMediaStart();
            try (InputStream in = factory.open(source); OutputStream out = new FileOutputStream(target)) {
                long size = source.getString().startsWith("/") ? new File(source.getString()).length() : -1, done = 0;
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) > 0; done += n) {
                    out.write(buffer, 0, n);
                    if (size > 0) listener.onMediaProgress(Math.min(1f, (done + n) / (float) size));
                }
            } catch (Exception e) {
                listener.onError(e);
                return;
            }
            listener.onMediaProgress(1f);
            listener.onMediaDone();
        }).start();
    }
}
