package com.evdemex.linesmaster1.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.evdemex.linesmaster1.R;
import com.evdemex.linesmaster1.core.Layout;
import com.evdemex.linesmaster1.view.BoardView;

/**
 * A text that fades away: kind "score" rises from x, y in the ball's colour, kind "level" stands
 * over the board. When it is done it asks the board to remove it.
 */
public class Label {
    private static final int FRAMES = 30;

    private final BoardView board;
    private final float x, y;
    private final boolean isLevel;
    private final String text;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int frame = 0;

    public Label(BoardView board, float x, float y, int value, String kind, String colorName) {
        this.board = board;
        this.x = x;
        this.y = y;
        isLevel = kind.equals("level");
        text = isLevel ? board.getResources().getString(R.string.level_txt) + " " + value : String.valueOf(value);
        paint.setColor(Color.parseColor(colorName));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setShadowLayer(4.0f, 0.0f, 0.0f, Color.BLACK);
    }

    public void draw(Canvas canvas) {
        if (frame == FRAMES) {
            board.removeLabel(this);
        } else {
            Layout layout = board.layout;
            float done = (float) frame / FRAMES;
            paint.setAlpha((int) (255 * (1.0f - done)));
            if (isLevel) {
                paint.setTextSize(layout.cellSize * 1.2f);
                canvas.drawText(text, (layout.left + layout.right) / 2.0f, (layout.top + layout.bottom) / 2.0f, paint);
            } else {
                paint.setTextSize(layout.cellSize / 2.0f);
                canvas.drawText(text, x, y - done * layout.cellSize, paint);
            }
            frame++;
        }
        // Set after removeLabel too, so the board is drawn once more without this label.
        board.redrawPending = true;
    }
}
