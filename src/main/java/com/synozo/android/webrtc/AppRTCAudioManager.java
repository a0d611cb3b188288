/*
 * Saves three audio settings on the first init and restores them on close; an initialized flag
 * makes repeated init or close calls do nothing. The speakerphone choice is fixed at construction
 * from a string. init also runs the given listener once the new settings are in place.
 */
package com.synozo.android.webrtc;

import android.content.Context;
import android.media.AudioManager;

/**
 * The device audio during a call: init saves the audio mode, speakerphone and microphone state,
 * takes the audio focus and switches to communication mode, on the speakerphone when asked (video
 * calls); close puts them back.
 */
public class AppRTCAudioManager {

    private final AudioManager audioManager;
    private final Runnable onStateChangeListener;
    private final boolean useSpeakerphone;
    private boolean initialized;
    private int savedAudioMode;
    private boolean savedIsSpeakerPhoneOn;
    private boolean savedIsMicrophoneMute;

    private AppRTCAudioManager(Context context, Runnable onStateChangeListener, boolean useSpeakerphone) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.onStateChangeListener = onStateChangeListener;
        this.useSpeakerphone = useSpeakerphone;
    }

    /**
     * useSpeakerphone is "true" or "false".
     */
    public static AppRTCAudioManager create(Context context, Runnable onStateChangeListener, String useSpeakerphone) {
        // parseBoolean gives false for anything but a case-insensitive "true", including null.
        return new AppRTCAudioManager(context, onStateChangeListener, Boolean.parseBoolean(useSpeakerphone));
    }

    public void init() {
        if (initialized) {
            return;
        }
        // Saved before any change, so close can put back the device's prior state.
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();
        // Transient focus for the voice stream, released again in close.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        audioManager.setSpeakerphoneOn(useSpeakerphone);
        initialized = true;
        onStateChangeListener.run();
    }

    public void close() {
        if (!initialized) {
            return;
        }
        // Restores in the reverse order of init, with audio focus released last.
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(null);
        initialized = false;
    }
}
