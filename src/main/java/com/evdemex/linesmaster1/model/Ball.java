/*
 * One coloured ball: its colour type, its cell and its pixel position. draw paints it and also
 * moves any running animation on by one frame. While shrinkFrame runs, the ball shrinks over
 * SHRINK_FRAMES frames and is then scored and removed through the board. Otherwise, while a path
 * is set, stepAlongPath moves it toward the next path point. Each animating frame sets
 * board.redrawPending so that another frame follows. At the end of a path the board looks for
 * lines, and it spawns new balls if none is found.
 */
package com.evdemex.linesmaster1.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.evdemex.linesmaster1.core.Layout;
import com.evdemex.linesmaster1.view.BoardView;

import java.util.ArrayList;

public class Ball {
    // One constant per colour type 1 to 7, each a name that Color.parseColor knows. findMatches
    // compares these references.
    static final String[] COLOR_NAMES = {null, "red", "green", "blue", "yellow", "purple", "teal", "black"};
    /**
     * The radius is scaled by 1 - frame / 8, so at frame 4 the ball is half size.
     */
    private static final int SHRINK_FRAMES = 8;
    /**
     * With cellSize 120 a step is 30 px, so the ball crosses one cell in 4 frames.
     */
    private static final int STEPS_PER_CELL = 4;

    public boolean onTarget = false, removed = false;

    private final BoardView board;
    private final Layout layout;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int colorType, cellX, cellY;
    private float pixelX, pixelY;
    private ArrayList<Point> path;
    /**
     * shrinkFrame -1 means the ball is not shrinking; runLength is kept for addScore when the
     * shrink ends.
     */
    private int shrinkFrame = -1, runLength;

    public Ball(BoardView board, Layout layout) {
        this.board = board;
        this.layout = layout;
    }

    public void setColorType(int colorType) {
        this.colorType = colorType;
    }

    public int getColorType() {
        return colorType;
    }

    public String getColorName() {
        return COLOR_NAMES[colorType];
    }

    public void setCellX(int cellX) {
        this.cellX = cellX;
    }

    public void setCellY(int cellY) {
        this.cellY = cellY;
    }

    public int getCellX() {
        return cellX;
    }

    public int getCellY() {
        return cellY;
    }

    public float getPixelX() {
        return pixelX;
    }

    public float getPixelY() {
        return pixelY;
    }

    /** Puts the ball at the centre of its cell. */
    public void updatePosition() {
        pixelX = centre(cellX, layout.left);
        pixelY = centre(cellY, layout.top);
    }

    /** The pixel at the centre of a cell, along one axis that starts at origin. */
    private float centre(int cell, int origin) {
        // With origin 20 and cellSize 120, cell 2 gives 20 + 2.5 * 120 = 320.
        return origin + (cell + 0.5f) * layout.cellSize;
    }

    /** The ball travels along path, a cell at a time; its last point is the ball's new cell. */
    public void moveAlong(ArrayList<Point> path) {
        // The list is stored, not copied, and stepAlongPath removes points from it as they are
        // reached, so the caller's list is used up. Movement starts from the current pixel
        // position.
        this.path = path;
    }

    public void startRemoval(int runLength) {
        this.runLength = runLength;
        // A second call keeps the shrink already running but replaces runLength.
        if (shrinkFrame < 0) {
            shrinkFrame = 0;
        }
    }

    private static float approach(float from, float to, float step) {
        // Moves at most step toward to and lands exactly on to once it is within step. From 20 to
        // 100 with step 30 this gives 50, 80, then 100, so the equality test in stepAlongPath can
        // succeed.
        return Math.abs(to - from) <= step ? to : from + Math.signum(to - from) * step;
    }

    private void stepAlongPath() {
        Point next = path.get(0);
        // The cast avoids integer division, so a cellSize that isn't a multiple of 4 keeps its
        // fraction.
        float step = (float) layout.cellSize / STEPS_PER_CELL;
        float toX = centre(next.x, layout.left);
        float toY = centre(next.y, layout.top);
        pixelX = approach(pixelX, toX, step);
        pixelY = approach(pixelY, toY, step);
        // A point is dropped only once both axes have reached its centre.
        if (pixelX == toX && pixelY == toY) {
            path.remove(0);
        }
        if (path.isEmpty()) {
            path = null;
            // Movement ends before findMatches runs; new balls come only when the move formed no
            // line.
            if (!board.findMatches()) {
                board.spawnBonusBalls();
            }
        }
    }

    public void draw(Canvas canvas) {
        float radius = layout.cellSize * 0.4f;
        // Shrinking takes precedence over moving.
        if (shrinkFrame >= 0) {
            shrinkFrame++;
            if (shrinkFrame > SHRINK_FRAMES) {
                // After the last frame the ball scores, is marked removed and is dropped by the
                // board, and it isn't painted again.
                board.addScore(this, runLength);
                removed = true;
                board.removeSpentBalls();
                return;
            }
            radius *= 1.0f - (float) shrinkFrame / SHRINK_FRAMES;
            board.redrawPending = true;
        } else if (path != null) {
            stepAlongPath();
            board.redrawPending = true;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor(getColorName()));
        canvas.drawCircle(pixelX, pixelY, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.DKGRAY);
        // A selected ball gets an outline a quarter of its radius wide; every other ball gets a 2
        // px outline.
        paint.setStrokeWidth(board.selected == this ? radius / 4 : 2.0f);
        canvas.drawCircle(pixelX, pixelY, radius, paint);
    }
}
