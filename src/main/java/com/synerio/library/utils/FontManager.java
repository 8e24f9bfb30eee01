package com.synerio.library.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads typefaces from the assets once and hands out the cached instance afterwards.
 */
public class FontManager {

    /**
     * Null until init.
     */
    private static FontManager mInstance;

    private final AssetManager mAssets;
    private final Map<String, Typeface> mFonts = new HashMap<>();

    private FontManager(AssetManager assets) {
        mAssets = assets;
    }

    public static void init(AssetManager assets) {
        // Each call makes a new instance with an empty cache. Call it before any getFont.
        mInstance = new FontManager(assets);
    }

    public static FontManager getInstance() {
        return mInstance;
    }

    /**
     * Returns null when the asset is missing or is not a font.
     */
    public Typeface getFont(String assetPath) {
        // A failed load is not cached, so every later call for that path tries again and logs
        // again.
        Typeface font = mFonts.get(assetPath);
        if (font == null) {
            try {
                font = Typeface.createFromAsset(mAssets, assetPath);
                mFonts.put(assetPath, font);
            } catch (Exception e) {
                Log.e(Constants.LOG_TAG, "Cannot load font " + assetPath, e);
            }
        }
        return font;
    }
}
