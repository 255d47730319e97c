package com.example.util;

import android.graphics.Path;
import android.graphics.Typeface;

/**
 * One process-wide instance, created eagerly and shared through getInstance.
 */
public class EditorState {
    Path primaryPath;
    Path secondaryPath;
    Typeface typeface;
    static EditorState instance = new EditorState();
    /**
     * Both sizes read as -1 until setDecodeSizes is called.
     */
    private int sampleSize=-1, maxImageSize=-1;

    public Path getPrimaryPath() {
        return primaryPath;
    }

    public void setPrimaryPath(Path primaryPath) {
        this.primaryPath = primaryPath;
    }

    public Path getSecondaryPath() {
        return secondaryPath;
    }

    public void setSecondaryPath(Path secondaryPath) {
        this.secondaryPath = secondaryPath;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public static EditorState getInstance() {
        return instance;
    }

    public int[] getDecodeSizes() {
        // A new array is returned on each call, so changing it does not alter the stored sizes.
        return new int[]{sampleSize, maxImageSize};
    }

    public void setDecodeSizes(int sampleSize, int maxImageSize) {
        this.sampleSize = sampleSize;
        this.maxImageSize = maxImageSize;
    }
}
