package com.evdemex.linesmaster1.core;

import android.util.DisplayMetrics;

/**
 * Screen geometry. The board is a square of 8 cells across the screen's width; layoutSizes
 * moves top below the header, which is 2 baseSize high.
 */
public class Layout {
    public int left, top, right, bottom, baseSize, cellSize;
    public DisplayMetrics metrics;

    public Layout(DisplayMetrics metrics) {
        this.metrics = metrics;
        cellSize = (metrics.widthPixels - metrics.widthPixels / 16) / 8;
        left = (metrics.widthPixels - cellSize * 8) / 2;
        right = left + cellSize * 8;
        top = 0;
        bottom = top + cellSize * 8;
        baseSize = cellSize;
    }
}
