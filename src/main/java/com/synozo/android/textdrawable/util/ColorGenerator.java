package com.synozo.android.textdrawable.util;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Generator of colors
 */
public class ColorGenerator {

    /**
     * The default color palette
     */
    public static ColorGenerator DEFAULT;

    /**
     * Material colors
     */
    public static ColorGenerator MATERIAL;


    static {
        DEFAULT = create(Arrays.asList("fff16364", "fff58559", "fff9a43e", "ffe4c62e", "ff67bf74",
                "ff59a2be", "ff2093cd", "ffad62a7", "ff805781"));
        MATERIAL = create(Arrays.asList("ffe57373", "fff06292", "ffba68c8", "ff9575cd", "ff7986cb",
                "ff64b5f6", "ff4fc3f7", "ff4dd0e1", "ff4db6ac", "ff81c784", "ffaed581", "ffff8a65",
                "ffd4e157", "ffffd54f", "ffffb74d", "ffa1887f", "ff90a4ae"));
    }

    private final List<String>   mColors;
    private final Random         mRandom;

    /**
     * Create a ColorGenerator with a color list
     *
     * @param colorList the color list
     * @return A ColorGenerator
     */
    public static ColorGenerator create(List<String> colorList) {
        return new ColorGenerator(colorList);
    }

    private ColorGenerator(List<String> colorList) {
        mColors = colorList;
        mRandom = new Random(System.currentTimeMillis());
    }

    /**
     * @return a random color from the list
     */
    public String getRandomColor() {
        return mColors.get(mRandom.nextInt(mColors.size()));
    }

    /**
     * Get a color corresponding to the given key. Useful for having a color always
     * corresponding to another object like a user name.
     *
     * @param key The key object
     * @return The color corresponding to the key
     */
    public String getColor(Object key) {
        return mColors.get(Math.abs(key.hashCode() % mColors.size()));
    }
}
