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
     * Both colors read as -1 until setColors is called.
     */
    private int colorPrimary=-1, colorSecondary=-1;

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

    public int[] getColors() {
        // A new array is returned on each call, so changing it does not alter the stored colors.
        return new int[]{colorPrimary, colorSecondary};
    }

    public void setColors(int colorPrimary, int colorSecondary) {
        this.colorPrimary = colorPrimary;
        this.colorSecondary = colorSecondary;
    }
}
