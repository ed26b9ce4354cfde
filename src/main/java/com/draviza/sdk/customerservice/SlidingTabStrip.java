/*
 * Draws a selection indicator and divider lines over the tab views laid out as this layout's
 * children. setScrollPosition records the selected child and how far, from 0 to 1, scrolling has
 * moved toward the next child. onDraw then interpolates the indicator's edges and color between
 * those two children and draws a divider after every child but the last. Colors come from
 * customColorizer when set, otherwise from PresetTabColors; setIndicatorColors and
 * setDividerColors fill the preset and drop any custom colorizer. Every setter invalidates except
 * setIndicatorOffset, which waits for the next draw.
 */
package com.draviza.sdk.customerservice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class SlidingTabStrip extends LinearLayout {

    private static final int DEFAULT_BOTTOM_BORDER_DP = 1;
    /**
     * Replaces the alpha of the theme foreground color through withAlpha to give
     * bottomBorderColor.
     */
    private static final byte BOTTOM_BORDER_ALPHA = 0x26;

    private static final int DEFAULT_INDICATOR_THICKNESS_DP = 2;
    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33b5e5;

    private static final int DEFAULT_DIVIDER_WIDTH_DP = 1;
    private static final byte DIVIDER_ALPHA = 0x20;

    /**
     * Share of the strip's height each divider covers, clamped to 0..1 in onDraw.
     */
    private static final float DEFAULT_INDICATOR_HEIGHT_RATIO = 0.5f;

    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;
    private final int bottomBorderColor;
    private final int indicatorThickness;
    private final Paint indicatorPaint;
    private final float indicatorHeightRatio;

    private final Paint dividerPaint;
    private final PresetTabColors defaultColorizer;

    private int selectedPosition;
    private float positionOffset;
    /**
     * Pixel inset applied to both ends of the indicator, narrowing it by twice this value.
     */
    private float indicatorOffset = 0;

    private SlidingTabLayout.TabColorizer customColorizer;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default; clearing this flag lets the indicator and dividers
        // be drawn.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        // The resolved data is used directly as a color, and withAlpha then replaces its alpha.
        context.getTheme().resolveAttribute(android.R.attr.colorForeground,
                outValue, true);
        final int themeForegroundColor = outValue.data;

        bottomBorderColor = withAlpha(themeForegroundColor, BOTTOM_BORDER_ALPHA);

        defaultColorizer = new PresetTabColors();
        defaultColorizer.setIndicatorColors(DEFAULT_INDICATOR_COLOR);
        defaultColorizer.setDividerColors(withAlpha(themeForegroundColor, DIVIDER_ALPHA));

        // dp to px: density 3 gives a 3 px border and a 6 px indicator; the cast truncates, so
        // density 0.75 gives a 0 px border.
        bottomBorderThickness = (int) (DEFAULT_BOTTOM_BORDER_DP * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(bottomBorderColor);

        indicatorThickness = (int) (DEFAULT_INDICATOR_THICKNESS_DP * density);
        indicatorPaint = new Paint();

        indicatorHeightRatio = DEFAULT_INDICATOR_HEIGHT_RATIO;

        dividerPaint = new Paint();
        // Divider lines use the bottom border thickness as their stroke width.
        dividerPaint.setStrokeWidth(bottomBorderThickness);
    }

    void setCustomColorizer(SlidingTabLayout.TabColorizer customColorizer) {
        this.customColorizer = customColorizer;
        invalidate();
    }

    void setIndicatorColors(int... colors) {
        // Make sure that the custom colorizer is removed
        customColorizer = null;
        defaultColorizer.setIndicatorColors(colors);
        invalidate();
    }

    void setDividerColors(int... colors) {
        // Make sure that the custom colorizer is removed
        customColorizer = null;
        defaultColorizer.setDividerColors(colors);
        invalidate();
    }

    /**
     * position is the child the indicator starts from, and positionOffset is the fraction of the
     * way toward position + 1.
     */
    void setScrollPosition(int position, float positionOffset) {
        this.selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    void setIndicatorOffset(float offset){
        indicatorOffset = offset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final float tabHeightRatio = indicatorHeightRatio;
        // With height 48 px and ratio 0.5, dividers are 24 px tall.
        final int tabHeightPx = (int) (Math.min(Math.max(0f, tabHeightRatio), 1f)
                * height);
        final SlidingTabLayout.TabColorizer tabColorizer = this.customColorizer != null
                ? this.customColorizer
                : defaultColorizer;

        // 画条
        if (childCount > 0) {
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Interpolation happens only while moving toward an existing next child; on the last
            // tab the indicator stays put.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {

                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // blendColors weights its first argument by the ratio, so offset 0 keeps this
                    // tab's color and 1 gives the next tab's.
                    color = blendColors(nextColor, color, positionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // Example: current tab spans 0–100, next spans 100–220, offset 0.25: left = 25 + 0
                // = 25, right = 55 + 75 = 130.
                left = (int) (positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * right);
            }

            indicatorPaint.setColor(color);
            // The indicator sits on the bottom edge, indicatorThickness tall and inset by
            // indicatorOffset on each side.
            canvas.drawRect(left + indicatorOffset, height - indicatorThickness, right-indicatorOffset, height,indicatorPaint);
        }

        // 画分割线
        int separatorTop = (height - tabHeightPx) / 2;

        // Dividers are centred vertically: height 48 and 24 px give separatorTop 12. Each runs
        // along a child's right edge, and stopping one short leaves no line after the last tab.
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), separatorTop, child.getRight(),
                    separatorTop + tabHeightPx, dividerPaint);
        }
    }

    /**
     * Set the alpha value of the {@code color} to be the given {@code alpha} value.
     */
    private static int withAlpha(int color, byte alpha) {
        // Keeps the RGB channels and replaces the alpha; the byte widens to int for Color.argb.
        return Color.argb(alpha, Color.red(color), Color.green(color),Color.blue(color));
    }

    /**
     * Per-channel linear mix, e.g. red 200 and 0 at ratio 0.25 gives 50. Alpha is dropped because
     * Color.rgb returns an opaque color, and casts truncate fractions.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Positions cycle through the arrays by modulo, so 3 colors at position 4 use index 1; an
     * empty array makes the modulo throw ArithmeticException.
     */
    private static class PresetTabColors implements SlidingTabLayout.TabColorizer {

        private int[] indicatorColors;
        private int[] dividerColors;

        @Override
        public final int getIndicatorColor(int position) {
            return indicatorColors[position % indicatorColors.length];
        }

        @Override
        public final int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }

        void setIndicatorColors(int... colors) {
            // Stores the varargs array itself, not a copy.
            indicatorColors = colors;
        }

        void setDividerColors(int... colors) {
            dividerColors = colors;
        }

    }
}
