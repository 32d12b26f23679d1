package com.evdemex.linesmaster1.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.evdemex.linesmaster1.core.Layout;
import com.evdemex.linesmaster1.view.BoardView;

/**
 * One square of the board. Type 7 is a plain cell, 0 a target for any colour and 1 to 6 a
 * target for balls of that colour type.
 */
public class Cell {
    private static final int PLAIN_COLOR = Color.parseColor("#CFD8DC");
    private static final int ANY_TARGET_COLOR = Color.parseColor("#FFB300");

    private final Layout layout;
    private final Paint paint = new Paint();
    private int x, y, type;

    public Cell(Layout layout, BoardView board) {
        this.layout = layout;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void draw(Canvas canvas) {
        int size = layout.cellSize;
        int inset = size / 20;
        int left = layout.left + x * size;
        int top = layout.top + y * size;
        paint.setColor(PLAIN_COLOR);
        canvas.drawRect(left + inset, top + inset, left + size - inset, top + size - inset, paint);
        if (type != 7) {
            // A target cell shows the colour it wants inside the plain frame.
            paint.setColor(type == 0 ? ANY_TARGET_COLOR : Color.parseColor(Ball.COLOR_NAMES[type]));
            inset *= 2;
            canvas.drawRect(left + inset, top + inset, left + size - inset, top + size - inset, paint);
        }
    }
}
