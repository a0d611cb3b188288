package com.synozo.android.constants;

import com.synozo.android.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Icon types used for group notifications
 */
public interface GroupNotificationType {
    /**
     * No icon
     */
    public static final Integer NO_ICON = -1;

    /**
     * ADD User notification icon
     */
    public static final Integer ADD_USER_ICON = 1;

    /**
     * DELETE User notification icon
     */
    public static final Integer DELETE_USER_ICON = 2;

    /**
     * Group Create icon
     */
    public static final Integer CREATE_ICON = 3;

    /**
     * Group Exit User Icon icon
     */
    public static final Integer EXIT_USER_ICON = 4;

    /**
     * video icon
     */
    public static final Integer VIDEO_ICON = 5;

    /**
     * audio icon
     */
    public static final Integer AUDIO_ICON = 6;
    /**
     * video icon dialed
     */
    public static final Integer VIDEO_ICON_DIALED = 7;
    /**
     * audio icon dialed
     */
    public static final Integer AUDIO_ICON_DIALED = 8;



    /**
     * Unmodifiable map from icon type to drawable resource
     */

    public static final Map<Integer, Integer> notificationIconMap =
            Collections.unmodifiableMap(new HashMap<Integer,Integer>(){
                {
                    // NO_ICON has no entry, so looking it up returns null, and unboxing that to
                    // int throws NullPointerException. The unmodifiableMap wrapper makes any later
                    // put or remove throw UnsupportedOperationException.
                    put(ADD_USER_ICON, R.drawable.add_user_icon);
                    put(DELETE_USER_ICON, R.drawable.delete_user_icon);
                    put(CREATE_ICON, R.drawable.create_icon);
                    put(EXIT_USER_ICON, R.drawable.exit_user_icon);
                    put(VIDEO_ICON, R.drawable.video_call);
                    put(AUDIO_ICON, R.drawable.audio_call);
                    put(VIDEO_ICON_DIALED, R.drawable.video_dialedcall);
                    put(AUDIO_ICON_DIALED, R.drawable.audio_dialedcall);
                }
    });


}
