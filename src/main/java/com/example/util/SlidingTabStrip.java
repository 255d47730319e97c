/*
 * A horizontal tab row that draws its own decorations around its child title views: a thick
 * indicator under the selected tab, a thin border along the bottom and short vertical dividers
 * between tabs. onViewPagerPageChanged stores the page position and scroll fraction and redraws.
 * onDraw then slides and blends the indicator between the current and next tab by that fraction.
 * Colors come from a custom TabColorizer when one is set, else from the built-in
 * SimpleTabColorizer; setting indicator or divider colors drops the custom one again.
 */
package com.example.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class SlidingTabStrip extends LinearLayout {

    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;
    private final int borderColor;

    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;

    private final Paint dividerPaint;
    private final float dividerHeight;

    /**
     * Index of the child the indicator starts from; onDraw calls getChildAt with it, so it must
     * stay below the child count whenever the strip has children.
     */
    private int selectedPosition;
    /**
     * Fraction of the way toward the next tab; 0 places the indicator exactly under
     * selectedPosition.
     */
    private float selectionOffset;

    private SlidingTabLayout.TabColorizer customTabColorizer;
    private final SimpleTabColorizer defaultTabColorizer;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default, so without this the indicator, border and dividers
        // would never be drawn.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground,
                outValue, true);
        // outValue.data holds the resolved theme foreground color; the border and default divider
        // colors reuse its RGB with a new alpha.
        final int themeForegroundColor = outValue.data;

        borderColor = setColorAlpha(themeForegroundColor,(byte)0x26);

        defaultTabColorizer = new SimpleTabColorizer();
        defaultTabColorizer.setIndicatorColors(0xFF33B5E5);
        defaultTabColorizer.setDividerColors(setColorAlpha(themeForegroundColor,
                (byte)0x20));

        // Sizes are given in dp and multiplied by density; for example, density 2 gives a 4 px
        // border and a 16 px indicator.
        bottomBorderThickness = (int) (0x2 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(borderColor);

        selectedIndicatorThickness = (int) (0x8 * density);
        selectedIndicatorPaint = new Paint();

        // A fraction of the strip height, clamped to 0..1 in onDraw.
        dividerHeight = .5f;
        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth((int) (1f * density));
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
        customTabColorizer = null;
        defaultTabColorizer.setIndicatorColors(colors);
        invalidate();
    }

    void setDividerColors(int... colors) {
        customTabColorizer = null;
        defaultTabColorizer.setDividerColors(colors);
        invalidate();
    }

    void onViewPagerPageChanged(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        // For example, a height of 48 px with 0.5 gives 24 px dividers, and separatorTop below
        // becomes (48 - 24) / 2 = 12.
        final int dividerHeightPx = (int) (Math.min(Math.max(0f, dividerHeight), 1f) * height);
        final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null
                ? customTabColorizer
                : defaultTabColorizer;

        // Thick colored underline below the current selection
        if (childCount > 0) {
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Interpolation happens only mid-swipe and only when a next tab exists; on the last
            // tab the indicator stays under it.
            if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // blendColors weights its first argument by the ratio, so the next tab's color
                    // grows from none to full as the offset goes to 1; the result is opaque.
                    color = blendColors(nextColor, color, selectionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // Both edges move linearly. With offset 0.25, a tab spanning 0..100 and a next tab
                // spanning 100..220 give an indicator from 25 to 130.
                left = (int) (selectionOffset * nextTitle.getLeft() +
                        (1.0f - selectionOffset) * left);
                right = (int) (selectionOffset * nextTitle.getRight() +
                        (1.0f - selectionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);

            canvas.drawRect(left, height - selectedIndicatorThickness, right,
                    height, selectedIndicatorPaint);
        }

        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);

        // Vertical separators between the titles
        int separatorTop = (height - dividerHeightPx) / 2;

        // There is no divider after the last child; divider i sits on the right edge of child i
        // and takes divider color i.
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
                    separatorTop + dividerHeightPx, dividerPaint);
        }
    }

    /**
     * Set the alpha value of the {@code color} to be the given {@code alpha} value.
     */
    private static int setColorAlpha(int color, byte alpha) {
        // Keeps the RGB of color and replaces only its alpha; the callers pass 0x26 and 0x20.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Blend {@code color1} and {@code color2} using the given ratio.
     *
     * @param ratio, the ratio to use for the blend
     */
    private static int blendColors(int color1, int color2, float ratio) {
        // Ratio 1 returns color1's RGB and ratio 0 returns color2's; the alpha of both inputs is
        // ignored.
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }
    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] indicatorColors;
        private int[] dividerColors;
        @Override
        public final int getIndicatorColor(int position) {
            // Positions past the end of the array wrap round; for example, with three colors
            // position 4 uses index 1. The array must hold at least one color, or the modulo
            // throws ArithmeticException.
            return indicatorColors[position % indicatorColors.length];
        }

        @Override
        public final int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }

        /**
         * The varargs array is stored as passed, so later changes to it by the caller show on the
         * next draw.
         */
        void setIndicatorColors(int... colors) {
            this.indicatorColors = colors;
        }

        void setDividerColors(int... colors) {
            dividerColors = colors;
        }
    }
}
