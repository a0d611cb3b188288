/*
 * Loads Helvetica font files from the app's assets and caches them, keyed by the int ids in the
 * nested Typeface class. Callers pass either an id directly or family, weight and style constants,
 * which getTypefaceValue maps to an id before the same cache lookup. A cache miss builds the font
 * from an asset path chosen in createTypeface and keeps it for the rest of the process, with no
 * eviction. Ids or combinations that cannot be mapped throw IllegalArgumentException, and nothing
 * is cached for them.
 */
package com.synozo.android.utils;

import android.content.Context;
import android.util.SparseArray;

public class RenvetoTypefaceManager {

    /**
     * Keyed by the Typeface ids 0 to 17 and shared by all callers through the static methods.
     */
    private static final SparseArray<android.graphics.Typeface> mTypefaces;

    static {
        // The initial capacity of 22 exceeds the 18 ids defined below.
        mTypefaces = new SparseArray<>(22);
    }

    /**
     * The put happens only after createTypeface returns, so an id that fails is retried on every
     * call. createTypeface maps 14 of the 18 ids to files; the thin and medium ids (0, 1, 6, 7)
     * reach its default branch and throw.
     */
    public static android.graphics.Typeface obtainTypeface(Context context, int typeface) throws IllegalArgumentException {
        android.graphics.Typeface result = mTypefaces.get(typeface);
        if (result == null) {
            result = createTypeface(context, typeface);
            mTypefaces.put(typeface, result);
        }
        return result;
    }

    /**
     * Example: fontFamily HELVETICA_CONDENSED (1), textWeight BOLD (4) and textStyle ITALIC (1)
     * map to id 17, which loads fonts/Helvetica-Condensed-Bold_0.ttf.
     */
    public static android.graphics.Typeface obtainTypeface(Context context, int fontFamily, int textWeight, int textStyle) throws IllegalArgumentException {
        int typefaceResId = getTypefaceValue(fontFamily, textWeight, textStyle);
        return obtainTypeface(context, typefaceResId);
    }

    /**
     * Helvetica accepts all six weights in normal or italic style, giving 12 ids. The condensed
     * family accepts only normal, light and bold, giving 6, and throws for thin, medium and ultra
     * bold. Every path either assigns an id or throws, so the initial 0 is returned only when it
     * is the real result, Helvetica thin normal.
     */
    private static int getTypefaceValue(int fontFamily, int textWeight, int textStyle) {
        int typeface = 0;
        if (fontFamily == FontFamily.HELVETICA) {
            if (textWeight == TextWeight.NORMAL) {
                if (textStyle == TextStyle.NORMAL) {
                    typeface = Typeface.HELVETICA_REGULAR;
                } else if (textStyle == TextStyle.ITALIC) {
                    typeface = Typeface.HELVETICA_ITALIC;
                } else {
                    throw new IllegalArgumentException("`textStyle` attribute value " + textStyle + " is not supported for this fontFamily " + fontFamily + " and textWeight " + textWeight);
                }
            } else if (textWeight == TextWeight.THIN) {
                if (textStyle == TextStyle.NORMAL) {
                    typeface = Typeface.HELVETICA_THIN;
                } else if (textStyle == TextStyle.ITALIC) {
                    typeface = Typeface.HELVETICA_THIN_ITALIC;
                } else {
                    throw new IllegalArgumentException("`textStyle` attribute value " + textStyle + " is not supported for this fontFamily " + fontFamily + " and textWeight " + textWeight);
                }
            } else if (textWeight == TextWeight.LIGHT) {
                if (textStyle == TextStyle.NORMAL) {
                    typeface = Typeface.HELVETICA_LIGHT;
                } else if (textStyle == TextStyle.ITALIC) {
                    typeface = Typeface.HELVETICA_LIGHT_ITALIC;
                } else {
                    throw new IllegalArgumentException("`textStyle` attribute value " + textStyle + " is not supported for this fontFamily " + fontFamily + " and textWeight " + textWeight);
                }
            } else if (textWeight == TextWeight.MEDIUM) {
                if (textStyle == TextStyle.NORMAL) {
                    typeface = Typeface.HELVETICA_MEDIUM;
                } else if (textStyle == TextStyle.ITALIC) {
                    typeface = Typeface.HELVETICA_MEDIUM_ITALIC;
                } else {
                    throw new IllegalArgumentException("`textStyle` attribute value " + textStyle + " is not supported for this fontFamily " + fontFamily + " and textWeight " + textWeight);
                }
            } else if (textWeight == TextWeight.BOLD) {
                if (textStyle == TextStyle.NORMAL) {
                    typeface = Typeface.HELVETICA_BOLD;
                } else if (textStyle == TextStyle.ITALIC) {
                    typeface = Typeface.HELVETICA_BOLD_ITALIC;
                } else {
                    throw new IllegalArgumentException("`textStyle` attribute value " + textStyle + " is not supported for this fontFamily " + fontFamily + " and textWeight " + textWeight);
                }
            } else if (textWeight == TextWeight.ULTRA_BOLD) {
                // ULTRA_BOLD maps to the black faces, ids 10 and 11.
                if (textStyle == TextStyle.NORMAL) {
                    typeface = Typeface.HELVETICA_BLACK;
                } else if (textStyle == TextStyle.ITALIC) {
                    typeface = Typeface.HELVETICA_BLACK_ITALIC;
                } else {
                    throw new IllegalArgumentException("`textStyle` attribute value " + textStyle + " is not supported for this fontFamily " + fontFamily + " and textWeight " + textWeight);
                }
            } else {
                throw new IllegalArgumentException("`textWeight` attribute value " + textWeight + " is not supported for this font family " + fontFamily);
            }
        } else if (fontFamily == FontFamily.HELVETICA_CONDENSED) {
            if (textWeight == TextWeight.NORMAL) {
                if (textStyle == TextStyle.NORMAL) {
                    typeface = Typeface.HELVETICA_CONDENSED_REGULAR;
                } else if (textStyle == TextStyle.ITALIC) {
                    typeface = Typeface.HELVETICA_CONDENSED_ITALIC;
                } else {
                    throw new IllegalArgumentException("`textStyle` attribute value " + textStyle + " is not supported for this fontFamily " + fontFamily + " and textWeight " + textWeight);
                }
            } else if (textWeight == TextWeight.LIGHT) {
                if (textStyle == TextStyle.NORMAL) {
                    typeface = Typeface.HELVETICA_CONDENSED_LIGHT;
                } else if (textStyle == TextStyle.ITALIC) {
                    typeface = Typeface.HELVETICA_CONDENSED_LIGHT_ITALIC;
                } else {
                    throw new IllegalArgumentException("`textStyle` attribute value " + textStyle + " is not supported for this fontFamily " + fontFamily + " and textWeight " + textWeight);
                }
            } else if (textWeight == TextWeight.BOLD) {
                if (textStyle == TextStyle.NORMAL) {
                    typeface = Typeface.HELVETICA_CONDENSED_BOLD;
                } else if (textStyle == TextStyle.ITALIC) {
                    typeface = Typeface.HELVETICA_CONDENSED_BOLD_ITALIC;
                } else {
                    throw new IllegalArgumentException("`textStyle` attribute value " + textStyle + " is not supported for this fontFamily " + fontFamily + " and textWeight " + textWeight);
                }
            } else {
                throw new IllegalArgumentException("`textWeight` attribute value " + textWeight + " is not supported for this font family " + fontFamily);
            }
        } else {
            throw new IllegalArgumentException("Unknown `fontFamily` attribute value " + fontFamily);
        }
        return typeface;
    }

    /**
     * Paths are relative to the assets folder. Each id is cached on its own, so ids that share a
     * path, such as 13 and 15 or 16 and 17, load the same file into separate Typeface objects.
     */
    private static android.graphics.Typeface createTypeface(Context context, int typefaceResId) throws IllegalArgumentException {
        String typefacePath;
        switch (typefaceResId) {
            case Typeface.HELVETICA_LIGHT:
                typefacePath = "fonts/Helvetica-Light_0.otf";
                break;
            case Typeface.HELVETICA_LIGHT_ITALIC:
                typefacePath = "fonts/Helvetica-LightOblique_0.ttf";
                break;
            case Typeface.HELVETICA_REGULAR:
                typefacePath = "fonts/Helvetica_0.otf";
                break;
            case Typeface.HELVETICA_ITALIC:
                typefacePath = "fonts/Helvetica-Oblique_0.ttf";
                break;
            case Typeface.HELVETICA_BOLD:
                typefacePath = "fonts/Helvetica-Bold_1.otf";
                break;
            case Typeface.HELVETICA_BOLD_ITALIC:
                typefacePath = "fonts/Helvetica-BoldOblique_0.ttf";
                break;
            case Typeface.HELVETICA_BLACK:
                typefacePath = "fonts/Helvetica-Black_0.ttf";
                break;
            case Typeface.HELVETICA_BLACK_ITALIC:
                typefacePath = "fonts/Helvetica-BlackOblique_0.ttf";
                break;
            case Typeface.HELVETICA_CONDENSED_LIGHT:
                typefacePath = "fonts/Helvetica-Condensed-Light_0.ttf";
                break;
            case Typeface.HELVETICA_CONDENSED_LIGHT_ITALIC:
                typefacePath = "fonts/Helvetica-Condensed-Oblique_0.ttf";
                break;
            case Typeface.HELVETICA_CONDENSED_REGULAR:
                typefacePath = "fonts/Helvetica-Condensed_0.ttf";
                break;
            case Typeface.HELVETICA_CONDENSED_ITALIC:
                typefacePath = "fonts/Helvetica-Condensed-Oblique_0.ttf";
                break;
            case Typeface.HELVETICA_CONDENSED_BOLD:
                typefacePath = "fonts/Helvetica-Condensed-Bold_0.ttf";
                break;
            case Typeface.HELVETICA_CONDENSED_BOLD_ITALIC:
                typefacePath = "fonts/Helvetica-Condensed-Bold_0.ttf";
                break;
            default:
                throw new IllegalArgumentException("Unknown `typeface` attribute value " + typefaceResId);
        }
        return android.graphics.Typeface.createFromAsset(context.getAssets(), typefacePath);
    }

    /**
     * These nested classes are inner classes but hold only compile-time constants, which callers
     * read as RenvetoTypefaceManager.FontFamily.HELVETICA without any instance.
     */
    public class FontFamily {
        public static final int HELVETICA = 0;
        public static final int HELVETICA_CONDENSED = 1;
    }

    /**
     * Weights and styles share int values, so swapped arguments still compile. For example, weight
     * ITALIC (1) with style NORMAL (0) is read as THIN and silently selects Helvetica thin.
     */
    public class TextWeight {
        public static final int NORMAL = 0;
        public static final int THIN = 1;
        public static final int LIGHT = 2;
        public static final int MEDIUM = 3;
        public static final int BOLD = 4;
        public static final int ULTRA_BOLD = 5;
    }

    /**
     * Only NORMAL and ITALIC exist; any other style value makes getTypefaceValue throw.
     */
    public class TextStyle {
        public static final int NORMAL = 0;
        public static final int ITALIC = 1;
    }

    /**
     * Within this file the simple name Typeface means this nested class, which is why the platform
     * class is written as android.graphics.Typeface. These values are the cache keys and the case
     * labels of createTypeface's switch, where they must stay compile-time constants.
     */
    public class Typeface {
        public static final int HELVETICA_THIN = 0;
        public static final int HELVETICA_THIN_ITALIC = 1;
        public static final int HELVETICA_LIGHT = 2;
        public static final int HELVETICA_LIGHT_ITALIC = 3;
        public static final int HELVETICA_REGULAR = 4;
        public static final int HELVETICA_ITALIC = 5;
        public static final int HELVETICA_MEDIUM = 6;
        public static final int HELVETICA_MEDIUM_ITALIC = 7;
        public static final int HELVETICA_BOLD = 8;
        public static final int HELVETICA_BOLD_ITALIC = 9;
        public static final int HELVETICA_BLACK = 10;
        public static final int HELVETICA_BLACK_ITALIC = 11;
        public static final int HELVETICA_CONDENSED_LIGHT = 12;
        public static final int HELVETICA_CONDENSED_LIGHT_ITALIC = 13;
        public static final int HELVETICA_CONDENSED_REGULAR = 14;
        public static final int HELVETICA_CONDENSED_ITALIC = 15;
        public static final int HELVETICA_CONDENSED_BOLD = 16;
        public static final int HELVETICA_CONDENSED_BOLD_ITALIC = 17;
    }
}
