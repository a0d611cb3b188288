/*
 * Sets up an m4m media composer that reads the source file, applies its recorded rotation, and
 * writes H.264 video with AAC audio to the app's video output file under the given name. The
 * output frame is the source scaled down, never up, to fit a box whose long side follows the
 * source's orientation.
 */
package com.synozo.android.utils;

import android.content.Context;
import android.media.MediaCodecInfo;

import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.services.MessageSendingIService;

import org.m4m.AudioFormat;
import org.m4m.IProgressListener;
import org.m4m.MediaComposer;
import org.m4m.MediaFileInfo;
import org.m4m.VideoFormat;
import org.m4m.android.AndroidMediaObjectFactory;
import org.m4m.android.AudioFormatAndroid;
import org.m4m.android.VideoFormatAndroid;
import org.m4m.effects.RotateEffect;

/**
 * Transcodes a video for sending: H.264 scaled to fit 640x360 (or 360x640), AAC audio, into the
 * video folder under the given name. Progress and the result go to the listener.
 */
public class VideoResolutionChanger {

    public void changeResolution(String sourcePath, String name, IProgressListener listener) throws Exception {
        Context context = ApplicationStateData.getInstance().getAppContext();
        AndroidMediaObjectFactory factory = new AndroidMediaObjectFactory(context);
        org.m4m.Uri source = new org.m4m.Uri(sourcePath);
        MediaFileInfo info = new MediaFileInfo(new AndroidMediaObjectFactory(context));
        info.setUri(source);

        MediaComposer composer = new MediaComposer(factory, listener);
        composer.addSourceFile(source);
        composer.setTargetFile(CameraUtility.getOutputMediaFile(CameraUtility.MEDIA_TYPE_VIDEO, name).getPath());
        // The rotation stored in the source's metadata is applied to the output frames.
        composer.addVideoEffect(new RotateEffect(info.getRotation(), factory.getEglUtil()));

        // These defaults apply as they are when the source has no readable video format.
        int width = MessageSendingIService.VIDEO_SIZE_WIDTH;
        int height = MessageSendingIService.VIDEO_SIZE_HEIGHT;
        VideoFormat input = (VideoFormat) info.getVideoFormat();
        if (input != null) {
            int inWidth = input.getVideoFrameSize().width();
            int inHeight = input.getVideoFrameSize().height();
            // The box is turned to match the source: a landscape or square source gets width by
            // height, a portrait one height by width. With a 640x360 box, a 1080x1920 source uses
            // 360x640 and is scaled by 1/3.
            int boxWidth = inWidth >= inHeight ? width : height;
            int boxHeight = inWidth >= inHeight ? height : width;
            // Capping the scale at 1 keeps smaller sources at their own size. Taking the smaller
            // of the two ratios keeps the aspect ratio.
            double scale = Math.min(1.0, Math.min((double) boxWidth / inWidth, (double) boxHeight / inHeight));
            // Encoders want even sizes.
            width = (int) (inWidth * scale) & ~1;
            height = (int) (inHeight * scale) & ~1;
        }
        VideoFormatAndroid videoFormat = new VideoFormatAndroid("video/avc", width, height);
        videoFormat.setVideoBitRateInKBytes(MessageSendingIService.VIDEO_BITRATE);
        videoFormat.setVideoFrameRate(30);
        videoFormat.setVideoIFrameInterval(1);
        composer.setTargetVideoFormat(videoFormat);

        AudioFormat audio = (AudioFormat) info.getAudioFormat();
        // A source with no audio track gets no target audio format.
        if (audio != null) {
            AudioFormatAndroid audioFormat = new AudioFormatAndroid("audio/mp4a-latm", audio.getAudioSampleRateInHz(), audio.getAudioChannelCount());
            // Encodes AAC-LC at the source's sample rate and channel count, with a bitrate of 96 *
            // 1024 = 98304.
            audioFormat.setAudioBitrateInBytes(96 * 1024);
            audioFormat.setAudioProfile(MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            composer.setTargetAudioFormat(audioFormat);
        }
        composer.start();
    }
}
