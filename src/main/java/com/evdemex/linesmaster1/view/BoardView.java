/*
 * Draws and runs a square ball-matching game board as an Android view. setup builds the cells from
 * the current phase's level pattern, places random or saved balls, and scans for lines of three or
 * more balls of one colour. removeMatched clears each line and counts the cleared balls that sat
 * on target cells; when that count equals filledCells and every floating label is gone, a snapshot
 * of the board is zoomed in and out, and then nextLevel advances and respawns. onDraw layers a
 * cached bitmap of the static header, the score panel, cells, balls, labels and the end-of-game
 * overlays. Ball positions are kept both in the balls grid and in ballList, and layoutSizes has to
 * run before setup because the overlays are drawn with its text sizes and gap.
 */
package com.evdemex.linesmaster1.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.evdemex.linesmaster1.Game;
import com.evdemex.linesmaster1.R;
import com.evdemex.linesmaster1.core.LevelMap;
import com.evdemex.linesmaster1.core.Layout;
import com.evdemex.linesmaster1.core.TouchHandler;
import com.evdemex.linesmaster1.model.Ball;
import com.evdemex.linesmaster1.model.Cell;
import com.evdemex.linesmaster1.model.Label;

import java.util.ArrayList;
import java.util.Iterator;

public class BoardView extends View {
    private static final String TAG = "a";

    /**
     * Side length of the square board; every grid array here is gridSize by gridSize and is
     * created in setup.
     */
    int gridSize;
    public Game game;
    /**
     * Indexed [x][y]: createCells stores cell (i, j) at cells[i][j] using levelValueAt(i, j), and
     * findMatches reads cells[cellX][cellY].
     */
    public Cell[][] cells;

    /**
     * Level-complete animation clock in milliseconds, advanced by 16 per drawn frame; setup sets
     * animDuration to 300 and animDelay to 50.
     */
    int animFrame;
    int animDuration;
    int animDelay;

    /**
     * Indexed [y][x], the reverse of cells; setToCell, hasBallAt and clearBall all follow that
     * order.
     */
    public Ball[][] balls;
    /**
     * Every ball being drawn, including balls whose removal animation has started after clearBall
     * took them off the grid; removeSpentBalls drops them once they are flagged removed.
     */
    ArrayList<Ball> ballList;
    /**
     * Cells of the single line found by the latest findMatches scan; rememberMatch only fills it
     * while it is empty.
     */
    ArrayList<Point> matchedCells;
    /**
     * Floating level and score labels; the level can only finish once this list is empty.
     */
    ArrayList<Label> labels;

    LevelMap levels;

    /**
     * Canvas over the static-layer bitmap, created in initBitmap; the stop-ads and coffee buttons
     * are painted onto it later.
     */
    private Canvas boardCanvas;
    private Drawable backgroundGridDrawable;
    private Drawable scorePanelDrawable;
    private Drawable lightUpDrawable;
    private Drawable buttonDrawable;
    private Drawable buttonDrawableGrey;
    private Drawable fadeDrawable;
    private BitmapDrawable winOverlay;
    private BitmapDrawable noMovesOverlay;

    /**
     * Left edges of the header buttons, laid out from right to left by layoutSizes; all of them
     * share buttonY and buttonSize.
     */
    public int refreshX, helpX, coffeeX, stopAdsX;
    public int buttonSize, buttonY;
    private float valueTextSize, labelTextSize, appNameTextSize, overlayTextSize, instructionsTextSize;
    private int levelLabelY, levelValueY;
    private int scoreTop, scoreBottom;
    private int gap, iconPadding;
    private int levelLabelWidth, scoreLabelWidth;

    /**
     * setup reads restoredFromSave to choose between loadSavedGame and a fresh spawn, so it has to
     * be set before setup runs; loadSavedGame clears it.
     */
    public boolean levelReady = false, restoredFromSave = false;
    public boolean redrawPending = false;
    /**
     * While true and the game is neither over nor won, onDraw skips the cells, balls and labels,
     * so only the animated snapshot shows.
     */
    public boolean frozen = false;

    Boolean animating = false;
    /**
     * Set by removeMatched when the number of removed on-target balls equals filledCells;
     * checkLevelComplete also waits for the label list to empty.
     */
    Boolean levelComplete = false;

    /**
     * Board-sized crop made by captureSnapshot and scaled during the level-complete animation.
     */
    Bitmap snapshot = null;

    /**
     * Static layer drawn by initBitmap and copied onto the screen first in every onDraw.
     */
    private Bitmap bitmap = null;
    private final Paint paint = new Paint();
    /**
     * Base text unit from layoutSizes; the other text sizes, gap and iconPadding are fractions or
     * multiples of it.
     */
    private float unitSize = 0;

    /**
     * nextLevel keeps difficulty between 0 and 6, phase between 1 and 12 within a difficulty, and
     * level between 1 and 84 overall.
     */
    public int difficulty = 0;
    public int phase = 1, level = 1;
    /**
     * Number of target cells in the current pattern, counted as a side effect of levelValueAt.
     */
    int filledCells = 0;

    public boolean selectionActive = false;
    public Ball selected;

    public int score = 0;

    public Layout layout;
    Context context;

    public DisplayMetrics metrics;

    /**
     * Only stores its arguments; the board has no cells or balls until setup runs.
     */
    public BoardView(Context context, Layout layout, DisplayMetrics metrics) {
        super(context);
        this.layout = layout;
        this.context = context;
        this.metrics = metrics;
    }

    /**
     * Sets the text size before calling textBaseline, which measures with the shared paint's
     * current size. textBaseline is negative for normal fonts, so subtracting three of it places
     * the title below scoreTop: with ascent -40 and descent 10 it returns -15, and the title
     * baseline lands at scoreTop + 45.
     */
    private void drawTitle(Canvas canvas) {
        paint.setTextSize(appNameTextSize);
        paint.setColor(getResources().getColor(R.color.text_black));
        paint.setTextAlign(Paint.Align.LEFT);

        int textBaseline = textBaseline();

        int yTitle = scoreTop - textBaseline * 3;

        canvas.drawText(getResources().getString(R.string.app_name), layout.left, yTitle, paint);
    }

    private void drawDrawable(Canvas canvas, Drawable drawable, int left, int top, int right, int bottom) {
        drawable.setBounds(left, top, right, bottom);
        drawable.draw(canvas);
    }

    /**
     * animateClick swaps in the lit drawable for the button body; the icon is inset by iconPadding
     * on every side.
     */
    private void drawRefreshButton(Canvas canvas, boolean animateClick) {
        Drawable btnDrawable = buttonDrawable;
        if (animateClick)
            btnDrawable = lightUpDrawable;
        drawDrawable(canvas, btnDrawable, refreshX, buttonY, refreshX + buttonSize, buttonY + buttonSize);
        drawDrawable(canvas, ContextCompat.getDrawable(context, R.drawable.icon_refresh), refreshX + iconPadding, buttonY + iconPadding,
                refreshX + buttonSize - iconPadding, buttonY + buttonSize - iconPadding);
    }

    /**
     * Draws in overlay-local coordinates, from (0, 0) to the board's width and height, because
     * createOverlays renders it into a board-sized bitmap that drawOverlay later places at
     * layout.left and layout.top.
     */
    private void drawEndOverlay(Canvas canvas, boolean isWon, boolean showPlayAgain) {
        int right = layout.right - layout.left;
        int bottom = layout.bottom - layout.top;
        int halfRight = right / 2;
        int halfBottom = bottom / 2;

        // Win screen: the lit rectangle at alpha 150 under headings placed at fractions of
        // halfBottom; with a board 800 tall, halfBottom is 400 and the three lines sit at 200,
        // about 307 and 400.
        if (isWon) {
            lightUpDrawable.setAlpha(150);
            drawDrawable(canvas, lightUpDrawable, 0, 0, right, bottom);
            // Alpha is put back to 255 because this drawable is shared with the refresh button,
            // and the paint is shared with all other text.
            lightUpDrawable.setAlpha(255);
            paint.setAlpha(255);
            paint.setTextAlign(Paint.Align.CENTER);
            int textBaseline = halfBottom - textBaseline() ;

            paint.setTextSize(overlayTextSize);
            // Each heading is drawn twice at the same spot, first as a 4-pixel black stroke and
            // then as a white fill, which gives outlined text.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getResources().getColor(R.color.text_black));
            paint.setStrokeWidth(4.0f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawText(getResources().getString(R.string.you_win), halfRight,
                    halfBottom / 2, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getResources().getColor(R.color.text_white));
            canvas.drawText(getResources().getString(R.string.you_win), halfRight,
                    halfBottom / 2, paint);

            paint.setTextSize((int) (overlayTextSize / 1.2));
            paint.setColor(getResources().getColor(R.color.text_black));
            canvas.drawText(getResources().getString(R.string.game_complete), halfRight,
                    (float) (halfBottom / 1.3), paint);

            paint.setTextSize((int) (overlayTextSize / 1.7));
            canvas.drawText(getResources().getString(R.string.thanks_txt), halfRight,
                    halfBottom, paint);

            paint.setTextSize((int) (overlayTextSize / 1.5));
            paint.setColor(getResources().getColor(R.color.colorPrimary));

            // showPlayAgain picks the prompt; createOverlays passes true for the win screen and
            // false for the no-moves screen.
            int textId = showPlayAgain ? R.string.play_again : R.string.replay;
            canvas.drawText(getResources().getString(textId), halfRight,
                    textBaseline + (gap * 2) - textBaseline() * 2, paint);
        } else {
            fadeDrawable.setAlpha(127);
            drawDrawable(canvas, fadeDrawable, 0, 0, right, bottom);
            fadeDrawable.setAlpha(255);
            paint.setAlpha(255);
            paint.setTextSize(overlayTextSize);

            paint.setTextAlign(Paint.Align.CENTER);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getResources().getColor(R.color.text_black));
            paint.setStrokeWidth(4.0f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.drawText(getResources().getString(R.string.no_more_moves),
                    halfRight, halfBottom, paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getResources().getColor(R.color.text_white));
            canvas.drawText(getResources().getString(R.string.no_more_moves),
                    halfRight, halfBottom, paint);

            paint.setTextSize((int) (overlayTextSize / 1.5));
            paint.setColor(getResources().getColor(R.color.text_white));
            String string = getResources().getString(R.string.replay);
            if (showPlayAgain) {
                string = getResources().getString(R.string.play_again);
            } else {
                // When play again is not offered, the replay prompt is shown in brackets.
                string = "(" + string + ")";
            }
            canvas.drawText(string, halfRight,
                    (halfBottom - textBaseline()) + (gap * 2) - textBaseline() * 2, paint);

            // Leaves the shared paint in fill style for later text.
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * Keeps only the first qualifying run of a scan, because later runs are ignored once the list
     * is non-empty; removeMatched then calls findMatches again, so further lines are removed one
     * per pass. The points are copied into new objects.
     */
    private void rememberMatch(ArrayList<Point> p) {
        if (matchedCells.size() == 0) {
            for (Point point : p) {
                matchedCells.add(new Point(point.x, point.y));
            }
        }
    }

    /**
     * Places up to amount balls of random colours on random free cells, then scans for lines the
     * spawn made. The loop draws amount + 1 cells but fills only the first amount; the last draw
     * only checks that a free cell remains, so a spawn that fills the board ends the game through
     * randomFreeCell.
     */
    private void spawnBalls(int amount) {
        // Math.round over [0, maxInc] yields 0 to maxInc, with the two end values half as likely
        // as the others; with maxInc 5 below difficulty 4, case 6 and colour type 7 never occur.
        int maxInc = 5;
        if (difficulty > 3)
            maxInc = 6;
        int inc = 0;
        while (inc < (amount + 1)) {
            Point randomPos = randomFreeCell(-1);
            // A (-1, -1) result means no cell was free, and randomFreeCell has already set
            // gameOver.
            if (randomPos.x == -1 && randomPos.y == -1)
                break;
            else {
                if (inc < amount) {
                    Ball ball = new Ball(this, layout);
                    switch ((int) Math.round(Math.random() * maxInc)) {
                        case 0: {
                            ball.setColorType(2);
                            break;
                        }
                        case 1: {
                            ball.setColorType(3);
                            break;
                        }
                        case 2: {
                            ball.setColorType(1);
                            break;
                        }
                        case 3: {
                            ball.setColorType(5);
                            break;
                        }
                        case 4: {
                            ball.setColorType(4);
                            break;
                        }
                        case 5: {
                            ball.setColorType(6);
                            break;
                        }
                        case 6: {
                            ball.setColorType(7);
                            break;
                        }
                    }
                    ball.setCellX(randomPos.x);
                    ball.setCellY(randomPos.y);
                    ball.updatePosition();
                    // Registers the ball in the grid right away so randomFreeCell cannot hand out
                    // this cell again.
                    setToCell(ball);
                    ballList.add(ball);
                }
                inc++;
            }
        }
        // findMatches returns at once if the spawn ended the game.
        findMatches();
    }

    private void drawHelpButton(Canvas canvas) {
        drawDrawable(canvas, buttonDrawable, helpX, buttonY, helpX + buttonSize, buttonY + buttonSize);
        drawDrawable(canvas, getResources().getDrawable(R.drawable.icon_help), helpX + iconPadding, buttonY + iconPadding,
                helpX + buttonSize - iconPadding, buttonY + buttonSize - iconPadding);
    }

    private void drawShareButton(Canvas canvas) {
        drawDrawable(canvas, buttonDrawableGrey, layout.left, buttonY, layout.left + buttonSize, buttonY + buttonSize);
        drawDrawable(canvas, getResources().getDrawable(R.drawable.icon_share), layout.left + iconPadding, buttonY + iconPadding,
                layout.left + buttonSize - iconPadding, buttonY + buttonSize - iconPadding);
    }

    /**
     * Renders the parts that do not change per frame, once per view size; onDraw copies this
     * bitmap first. A later size change rebuilds it without the stop-ads and coffee buttons.
     */
    private void initBitmap(int w, int h) {
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        boardCanvas = new Canvas(bitmap);
        drawTitle(boardCanvas);
        drawRefreshButton(boardCanvas, false);
        drawHelpButton(boardCanvas);
        drawShareButton(boardCanvas);
        drawBackgroundGrid(boardCanvas);
    }

    private void drawBackgroundGrid(Canvas canvas) {
        drawDrawable(canvas, backgroundGridDrawable, layout.left, layout.top, layout.right, layout.bottom);
    }

    /**
     * Lays out two panels from the right edge: the level panel is flush with layout.right and the
     * score panel sits gap to its left. Each panel is as wide as the wider of its label and value,
     * plus gap on both sides; with gap 10, a level label 60 wide and "12/84" 70 wide, the level
     * panel is 90 wide.
     */
    private void drawScorePanel(Canvas canvas) {
        paint.setTextSize(valueTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // Value widths are measured at valueTextSize, while levelLabelWidth and scoreLabelWidth
        // were measured at labelTextSize in layoutSizes.
        int levelWidth = (int) paint.measureText((this.level + "/84"));
        int scoreValueWidth = (int) paint.measureText(this.score + "");
        levelWidth = Math.max(this.levelLabelWidth, levelWidth) + (gap * 2);
        int scoreWidth = Math.max(this.scoreLabelWidth, scoreValueWidth) + (gap * 2);
        int halfLevelWidth = levelWidth / 2;
        int halfScoreWidth = scoreWidth / 2;
        int levelLeft = layout.right - levelWidth;
        int scoreRight = levelLeft - gap;
        int scoreLeft = scoreRight - scoreWidth;
        scorePanelDrawable.setBounds(levelLeft, this.scoreTop, layout.right, scoreBottom);
        scorePanelDrawable.draw(canvas);
        this.paint.setTextSize(labelTextSize);
        this.paint.setColor(getResources().getColor(R.color.text_white));
        canvas.drawText(getResources().getString(R.string.level_txt), levelLeft + halfLevelWidth, this.levelLabelY, this.paint);
        this.paint.setTextSize(valueTextSize);
        this.paint.setColor(getResources().getColor(R.color.text_white));
        canvas.drawText(this.level + "/84", levelLeft + halfLevelWidth, this.levelValueY, this.paint);
        scorePanelDrawable.setBounds(scoreLeft, this.scoreTop, scoreRight, scoreBottom);
        scorePanelDrawable.draw(canvas);
        paint.setTextSize(labelTextSize);
        paint.setColor(getResources().getColor(R.color.text_white));
        canvas.drawText(getResources().getString(R.string.score_txt), scoreLeft + halfScoreWidth, this.levelLabelY, this.paint);
        this.paint.setTextSize(valueTextSize);
        this.paint.setColor(getResources().getColor(R.color.text_white));
        canvas.drawText(String.valueOf(this.score), scoreLeft + halfScoreWidth, this.levelValueY, this.paint);
    }

    private void drawOverlay(Canvas canvas) {
        BitmapDrawable bitmapDrawable = null;
        // gameWon, set past level 84, takes precedence over gameOver, set by
        // finishGame.
        if (this.game.gameWon)
            bitmapDrawable = winOverlay;
        else if (game.gameOver)
            bitmapDrawable = noMovesOverlay;
        // The overlay bitmap is set to the board rectangle, which matches its size because
        // createOverlays used the same width and height.
        if (bitmapDrawable != null) {
            bitmapDrawable.setBounds(layout.left, layout.top, layout.right, layout.bottom);
            bitmapDrawable.setAlpha(255);
            bitmapDrawable.draw(canvas);
        }
    }

    /**
     * Half of descent plus ascent at the paint's current text size, normally negative; subtracting
     * it from a y value moves the baseline down so the text is centred on that y.
     */
    private int textBaseline() {
        return (int) ((this.paint.descent() + this.paint.ascent()) / 2.0f);
    }

    /**
     * Pre-renders both end screens once so onDraw only copies a bitmap; they reflect the layout
     * and text sizes in effect at setup time.
     */
    private void createOverlays() {
        Resources resources = getResources();
        Bitmap bitmap = Bitmap.createBitmap((layout.right - layout.left), (layout.bottom - layout.top), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawEndOverlay(canvas, true, true);
        winOverlay = new BitmapDrawable(resources, bitmap);
        bitmap = Bitmap.createBitmap((layout.right - layout.left), (layout.bottom - layout.top), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        drawEndOverlay(canvas, false, false);
        noMovesOverlay = new BitmapDrawable(resources, bitmap);
    }

    /**
     * Cells whose pattern value is 0 get type 7, and all others get the current difficulty, which
     * findMatches compares with ball colour types. Each levelValueAt call here also adds to
     * filledCells.
     */
    private void createCells() {
        for (int i = 0; i < gridSize; i++) {
            for (int j = 0; j < gridSize; j++) {
                Cell cell = new Cell(layout, this);
                cell.setPosition(i, j);
                cell.setType((levelValueAt(i, j) == 0) ? 7 : difficulty);
                cells[i][j] = cell;
            }
        }
    }

    /**
     * Reuses the existing cells for a new phase; callers zero filledCells first through
     * resetSelection, because levelValueAt counts the targets again.
     */
    private void refreshCells() {
        for (int i = 0; i < this.gridSize; i++) {
            for (int j = 0; j < this.gridSize; j++) {
                cells[i][j].setType((levelValueAt(i, j) == 0) ? 7 : difficulty);
            }
        }
    }

    /**
     * Rebuilds the static layer for the new size; the bitmap and boardCanvas exist only after the
     * first call.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        initBitmap(w, h);
    }

    /**
     * Saved balls are keyed "row column" and hold a colour type; missing keys default to -1, and
     * values of 0 or less leave the cell empty. For example, key "2 5" with value 3 gives a ball
     * of type 3 at x 5, y 2.
     */
    private void loadSavedGame() {
        SharedPreferences prefs = game.prefs;

        for (int i = 0; i < gridSize; i++) {
            for (int j = 0; j < gridSize; j++) {
                int colorType = prefs.getInt(i + " " + j, -1);
                if (colorType > 0) {
                    Ball ball = new Ball(this, layout);
                    ball.setColorType(colorType);
                    ball.setCellX(j);
                    ball.setCellY(i);
                    ball.updatePosition();
                    this.setToCell(ball);
                    ballList.add(ball);
                }
            }
        }
        // Runs matching on the restored board, which also sets each ball's onTarget.
        findMatches();

        restoredFromSave = false;
        animating = false;

        // A list of 64 balls is treated as a full board and ends the game.
        if (ballList.size() == 64) {
            finishGame();
        }

    }

    /**
     * Only sets the flag; onDraw then shows the no-moves overlay on top of the board.
     */
    private void finishGame() {
        game.gameOver = true;
    }

    /**
     * Takes every matched ball off the grid, starts its removal animation with the line length,
     * and counts the removed balls that sit on target cells. The level is complete when that count
     * equals filledCells: with 3 target cells, a line of three balls all on targets completes it.
     * Otherwise findMatches rescans the grid, now without these balls, for another line.
     */
    private void removeMatched() {
        int i = 0;
        for (Point cell : matchedCells) {
            clearBall(cell.x, cell.y);
            Iterator<Ball> it = ballList.iterator();
            while (it.hasNext()) {
                Ball next = it.next();
                if (next.getCellX() == cell.x && next.getCellY() == cell.y) {
                    next.startRemoval(matchedCells.size());
                    if (next.onTarget) {
                        i++;
                    }
                }
            }
        }
        if (filledCells == i) {
            levelComplete = true;
        } else {
            findMatches();
        }
    }

    /**
     * Replaces the grid with a new array instead of clearing it, so any holder of the old array
     * from getBalls keeps its contents.
     */
    private void resetBalls() {
        this.balls = new Ball[this.gridSize][this.gridSize];
        this.ballList.clear();
        this.matchedCells.clear();
    }

    /**
     * Returns true when a new level was set up and false once the game is won. Advancing from
     * level 12, phase 12 at difficulty 0 gives phase 13, which wraps to phase 1 at difficulty 1,
     * and 19 balls are spawned.
     */
    private boolean nextLevel() {
        this.phase++;
        this.level++;
        // 84 levels are 7 difficulties of 12 phases. Level n uses phase ((n - 1) mod 12) + 1 and
        // difficulty (n - 1) / 12, so level 84 is difficulty 6, phase 12. Going past 84 clamps the
        // level and phase and sets gameWon, which onDraw shows as the win overlay.
        if (this.level == 85) {
            this.level = 84;
            this.phase = 12;
            game.gameWon = true;
            return false;
        } else if (game.gameWon) {
            return false;
        } else {
            if (this.phase == 13) {
                this.phase = 1;
                this.difficulty++;
            }
            // State is saved with the new level, phase and difficulty before the board is rebuilt.
            game.saveState(true);
            // resetSelection has to come before refreshCells because it zeroes filledCells, which
            // refreshCells recounts.
            resetBalls();
            resetSelection();
            refreshCells();
            spawnBalls(this.difficulty + 18);
            frozen = false;
            // Like the label in setup, this one has to be removed before checkLevelComplete can
            // pass again.
            Label label = new Label(this, 0.0f, 0.0f, this.level, "level", "grey");
            labels.add(label);
            if (this.level > 15) {
                this.game.showInterstitial();
            }
            invalidate();
            return true;
        }
    }

    /**
     * Runs whenever a label is removed, so the level ends only after both the last match and all
     * label animations are done.
     */
    private void checkLevelComplete() {
        if (labels.isEmpty() && this.levelComplete) {
            // The snapshot is taken before frozen and animating are set, because drawing with
            // frozen true would leave the cells and balls out of the picture, and an active
            // animation would scale it.
            captureSnapshot();
            frozen = true;
            animating = true;
            invalidate();
        }
    }

    /**
     * Renders the whole view into a screen-sized bitmap through draw, then crops the board
     * rectangle; that rectangle has to lie inside the screen size for the crop.
     */
    private void captureSnapshot() {
        Bitmap bitmap = Bitmap.createBitmap(layout.metrics.widthPixels, layout.metrics.heightPixels, Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        snapshot = Bitmap.createBitmap(bitmap, layout.left, layout.top, layout.right - layout.left, layout.bottom - layout.top);
    }

    /**
     * Reads the current phase's pattern at [y][x]; coordinates off the board return 7 without
     * counting. Every in-range non-zero value increments filledCells, so repeated calls on one
     * pattern count it again.
     */
    public int levelValueAt(int x, int y) {
        if (x < 0 || x >= this.gridSize || y < 0 || y >= this.gridSize) {
            return 7;
        }
        int value = levels.getPattern(phase)[y][x];
        if (value != 0) {
            filledCells++;
        }
        return value;
    }

    /**
     * fixedX of -1 draws both coordinates; any other value keeps that column and draws only a row.
     * Math.round over gridSize - 1 makes the edge rows and columns half as likely as the inner
     * ones.
     */
    public Point randomFreeCell(int fixedX) {
        Point freePos = new Point();
        Boolean positionGood = false;
        int attempts = 0;
        freePos.x = fixedX;
        while (!positionGood) {
            if (fixedX == -1) {
                freePos.x = (int) Math.round(Math.random() * (this.gridSize - 1));
            }
            freePos.y = (int) Math.round(Math.random() * (this.gridSize - 1));
            positionGood = !hasBallAt(freePos.x, freePos.y);
            attempts++;
            // After 601 draws the cells are searched in order, as the draws can miss the last
            // free ones. Only if none is free does it end the game via finishGame and return
            // (-1, -1), which spawnBalls checks for.
            if (attempts > 600) {
                for (int n = 0; n < this.gridSize * this.gridSize; n++) {
                    freePos.set(n % this.gridSize, n / this.gridSize);
                    if ((fixedX == -1 || fixedX == freePos.x) && !hasBallAt(freePos.x, freePos.y)) {
                        return freePos;
                    }
                }
                finishGame();
                freePos.x = -1;
                freePos.y = -1;
                break;
            }
        }
        return freePos;
    }

    // Floods outward from the target cell; each reached cell stores the cell it was reached from,
    // so the path is read back starting at the source.
    public ArrayList<Point> findPath(int fromX, int fromY, int toX, int toY) {
        ArrayList<Point> path = new ArrayList<>();
        int[][] field = new int[this.gridSize][this.gridSize];
        Point[][] routeStep = new Point[this.gridSize][this.gridSize];
        for (int m = 0; m < this.gridSize; m++) {
            for (int k = 0; k < this.gridSize; k++) {
                // Grid codes: 1 is a ball, 0 is free and 2 has been reached by the flood.
                field[m][k] = (hasBallAt(k, m)) ? 1 : 0;
                routeStep[m][k] = new Point();
            }
        }
        // An occupied target stays 1, so the flood never starts and the result is an empty list.
        if (field[toY][toX] == 0) {
            field[toY][toX] = 2;
        }
        // The source holds the moving ball, so it is cleared to let the flood reach it; when the
        // source and target are the same cell, this also removes the start mark, so no route is
        // found.
        field[fromY][fromX] = 0;
        Boolean routeFound = false;
        int breaker = 0;
        while (!routeFound) {
            // One pass sweeps the grid row by row and spreads each reached cell to its free
            // neighbours above, right, below and left; a cell reached earlier in the same pass can
            // spread again before the pass ends.
            for (int m = 0; m < this.gridSize; m++) {
                for (int k = 0; k < this.gridSize; k++) {
                    if (field[m][k] == 2 && m - 1 >= 0 && field[m - 1][k] == 0) {
                        field[m - 1][k] = 2;
                        routeStep[m - 1][k].x = k;
                        routeStep[m - 1][k].y = m;
                    }
                    if (field[m][k] == 2 && k + 1 < this.gridSize && field[m][k + 1] == 0) {
                        field[m][k + 1] = 2;
                        routeStep[m][k + 1].x = k;
                        routeStep[m][k + 1].y = m;
                    }
                    if (field[m][k] == 2 && m + 1 < this.gridSize && field[m + 1][k] == 0) {
                        field[m + 1][k] = 2;
                        routeStep[m + 1][k].x = k;
                        routeStep[m + 1][k].y = m;
                    }
                    if (field[m][k] == 2 && k - 1 >= 0 && field[m][k - 1] == 0) {
                        field[m][k - 1] = 2;
                        routeStep[m][k - 1].x = k;
                        routeStep[m][k - 1].y = m;
                    }
                }
            }
            if (field[fromY][fromX] == 2) {
                routeFound = true;
            }
            breaker++;
            // At most 101 passes run; when no route exists the flood stops growing and only this
            // limit ends the loop.
            if (breaker > 100) {
                break;
            }
        }
        // Example: from (0,0) to (2,0) with (1,0) free, pass one marks (1,0) with step (2,0) and
        // pass two marks (0,0) with step (1,0), so the path is [(1,0), (2,0)].
        if (routeFound) {
            // Each pass appends the step stored for the current cell, then moves there. The first
            // entry is a neighbour of the source, and the loop stops on reaching the target, so
            // the last entry is the target.
            while (true) {
                if (fromX == toX && fromY == toY) {
                    break;
                }
                path.add(new Point(routeStep[fromY][fromX].x, routeStep[fromY][fromX].y));
                int tempFromX = routeStep[fromY][fromX].x;
                int tempFromY = routeStep[fromY][fromX].y;
                fromX = tempFromX;
                fromY = tempFromY;
            }
        } else {
            Log.wtf("searchPath", "path not found!");
        }
        return path;
    }

    /**
     * Derives every text size and header position from layout.baseSize and the board width, and
     * shifts layout.top and layout.bottom down to make room for the status bar and header while
     * keeping the board height.
     */
    public void layoutSizes() {

        int sw = layout.right - layout.left;
        paint.setTextSize(layout.baseSize);
        // unitSize is baseSize, scaled down when four digits at that size are wider than baseSize:
        // with baseSize 100 and "0000" measuring 200, it is 100 * 100 / 200 = 50.
        unitSize = (layout.baseSize *  layout.baseSize) / Math.max(layout.baseSize, paint.measureText("0000"));
        // buttonSize is three quarters of baseSize, so 80 gives 60.
        buttonSize = layout.baseSize - (layout.baseSize / 4);
        paint.setTextAlign(Paint.Align.CENTER);
        // Text is measured at size 1000, so a fitting size is the available width divided by the
        // measured width, times 1000; with a width of 1000 and a string measuring 5000, the size
        // is 200 before the caps.
        paint.setTextSize(1000.0f);
        instructionsTextSize = (Math.min(sw / paint.measureText(getResources().getString(R.string.instructions)) * 1000.0f, unitSize / 1.2f));
        // The overlay size fits the wider of the no-moves and win strings into the board width
        // minus two baseSize margins, capped at three units.
        overlayTextSize = Math.min(Math.min((sw - layout.baseSize * 2) / paint.measureText(getResources().getString(R.string.no_more_moves)) * 1000.0f, unitSize * 3.0F), (sw - layout.baseSize * 2) / paint.measureText(getResources().getString(R.string.you_win)) * 1000.0f);
        paint.setTextSize(layout.baseSize);
        labelTextSize = (int) (unitSize / 1.5);
        valueTextSize = (int) unitSize;
        appNameTextSize = unitSize * 2.0f;
        gap = (int) (unitSize / 3.0f);
        iconPadding = (int) (unitSize / 4.0f);
        paint.setTextSize(labelTextSize);
        int labelBaseline = textBaseline();
        int dy;
        Resources resources = context.getResources();
        // The platform status bar height is looked up by resource name, and is treated as 0 when
        // not found.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            dy = resources.getDimensionPixelSize(resourceId);
        } else {
            dy = 0;
        }

        int headerHeight = layout.baseSize * 2;

        int bottom = layout.bottom - layout.top;
        // With a 60-pixel status bar, scoreTop is 90 and the board starts headerHeight below it;
        // after the second assignment scoreTop is 90 again.
        scoreTop = dy + dy / 2;
        layout.top = scoreTop + headerHeight;
        layout.bottom = layout.top + bottom;
        scoreTop = layout.top - headerHeight;
        // Label and value baselines are stacked below scoreTop with gap spacing, each shifted by
        // textBaseline to centre the text.
        levelLabelY = (int) ((scoreTop + gap + (labelTextSize / 2.0f)) - labelBaseline);
        levelValueY = (int) (levelLabelY + gap + (labelTextSize / 2.0f) + (valueTextSize / 2.0f));
        levelLabelWidth = (int) paint.measureText(getResources().getString(R.string.level_txt));
        scoreLabelWidth = (int) paint.measureText(getResources().getString(R.string.score_txt));
        paint.setTextSize(valueTextSize);
        int valueBaseline = textBaseline();
        scoreBottom = (int) (levelValueY + valueBaseline + (valueTextSize / 2.0f) + gap);

        // The button row starts an eighth of a button below the score panels.
        buttonY = scoreBottom + (buttonSize / 8);
        refreshX = layout.right - buttonSize;

        // Each further button sits one and a half button widths plus iconPadding to the left of
        // the previous one; with buttonSize 60 and iconPadding 10, helpX is refreshX - 100.
        helpX = refreshX - (buttonSize * 3) / 2 - iconPadding;
        coffeeX = helpX - (buttonSize * 3) / 2 - iconPadding;
        stopAdsX = coffeeX - (buttonSize * 3) / 2 - iconPadding;

    }

    /**
     * Builds the board for the given size: arrays and lists first, then drawables and paint, then
     * the cells, which have to exist before any ball because findMatches reads their types. A
     * failure while loading drawables is only logged and leaves the ones not yet loaded null.
     */
    public void setup(Game game, int size) {
        gridSize = size;
        this.game = game;
        this.levels = new LevelMap();
        this.cells = new Cell[this.gridSize][this.gridSize];
        this.balls = new Ball[this.gridSize][this.gridSize];
        this.ballList = new ArrayList<>();
        this.matchedCells = new ArrayList<>();
        this.labels = new ArrayList<>();
        this.animFrame = 0;
        this.animDuration = 300;
        this.animDelay = 50;
        try {
            this.backgroundGridDrawable = ContextCompat.getDrawable(this.context, R.drawable.background_rectangle);
            this.scorePanelDrawable = ContextCompat.getDrawable(this.context, R.drawable.background_score);
            this.lightUpDrawable = ContextCompat.getDrawable(this.context, R.drawable.light_up_rectangle);
            this.buttonDrawable = ContextCompat.getDrawable(this.context, R.drawable.button_rectangle);
            this.buttonDrawableGrey = ContextCompat.getDrawable(this.context, R.drawable.button_rectangle_grey);
            this.fadeDrawable = ContextCompat.getDrawable(this.context, R.drawable.fade_rectangle);

            setBackgroundColor(context.getResources().getColor(R.color.backgroundColor));

            paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            this.paint.setAntiAlias(true);
        } catch (Exception e) {
            Log.e(TAG, "Error getting assets?", e);
        }
        createCells();
        if (restoredFromSave) {
            loadSavedGame();
        } else {
            spawnBalls(difficulty + 18);
        }
        // This level label also holds off the level-complete check until it is removed.
        labels.add(new Label(this, 0.0f, 0.0f, this.level, "level", "grey"));
        createOverlays();
        setOnTouchListener(new TouchHandler(this));
    }

    /**
     * Draw order: the cached static layer, the score panel, the level-complete animation if
     * running, then cells, balls, labels and any end overlay on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        int i;
        Label label;

        canvas.drawBitmap(bitmap, 0.0F, 0.0F, paint);
        drawScorePanel(canvas);
        // Level-complete animation: the board snapshot grows, then shrinks away
        if (this.animating) {
            // Each drawn frame counts as 16 ms. Integer division makes the step 0.2 / 18 per
            // frame, so the scale is about 1.011, 1.022 and 1.033 for frames 16, 32 and 48.
            this.animFrame += 16;

            float scale;

            scale = 1.0f + ((1.20f - 1.0f) / (animDuration / 16)) * (animFrame / 16);
            // From frame 64, the first frame at or past animDelay, the scale falls by 1.19 / 18
            // per frame and reaches 0.01 at frame 336.
            if (this.animFrame >= this.animDelay) {
                scale = 1.20f - (1.19f / (animDuration / 16)) * ((this.animFrame - this.animDelay + 16) / 16);
            }
            // Scales about the board centre; the transform stays in effect for the rest of this
            // onDraw call.
            canvas.scale(scale, scale, layout.left + (layout.right - layout.left) / 2, layout.top + (layout.bottom - layout.top) / 2);
            canvas.drawBitmap(this.snapshot, layout.left, layout.top, null);
            redrawPending = true;
            invalidate();
            // 352 is the first multiple of 16 above animDuration + animDelay = 350, so the next
            // level is built on the same frame that ends the animation.
            if (this.animFrame == 352) {
                nextLevel();
            }
            if (this.animFrame > this.animDuration + this.animDelay) {
                this.animFrame = 0;
                this.animating = false;
            }
        }
        // Skips the board content only while frozen during play; once the game is over or won, the
        // board and overlay are drawn anyway.
        if (!(frozen && !game.gameOver && !game.gameWon)) {
            super.onDraw(canvas);
            redrawPending = false;
            for (i = 0; i < gridSize; i++) {
                for (int j = 0; j < gridSize; j++) {
                     cells[i][j].draw(canvas);
                }
            }
            for (i = 0; i < ballList.size(); i++) {
                Ball ball = ballList.get(i);
                ball.draw(canvas);
            }
            for (i = 0; i < labels.size(); i++) {
                label = labels.get(i);
                label.draw(canvas);
            }
            if (game.gameOver) {
                drawOverlay(canvas);
            }
            if (game.gameWon) {
                drawOverlay(canvas);
            }
            // Another frame is requested if redrawPending was set again while drawing the cells,
            // balls or labels.
            if (redrawPending) {
                invalidate();
            }
        }
    }

    /**
     * Stores the ball at its current cell in the [y][x] grid; the cell it came from is not cleared
     * here.
     */
    public void setToCell(Ball ball) {
        this.balls[ball.getCellY()][ball.getCellX()] = ball;
    }

    /**
     * Three balls give 10 points, four give 20 and five give 30; any other count falls back to 10.
     * A floating score label in the ball's colour is added at the picked ball's pixel position.
     */
    public void addScore(Ball picked, int count) {
        int add = 10;
        if (count == 4) {
            add = 20;
        } else if (count == 5) {
            add = 30;
        }
        this.score += add;
        Label label = new Label(this, picked.getPixelX(), picked.getPixelY(), add, "score", picked.getColorName());
        labels.add(label);
    }

    /**
     * Each removed label gives checkLevelComplete another chance to start the level-complete
     * animation.
     */
    public void removeLabel(Label label) {
        labels.remove(label);
        checkLevelComplete();
    }

    /**
     * x is the column and y the row; there is no bounds check, so callers pass on-board
     * coordinates.
     */
    public Boolean hasBallAt(int x, int y) {
        return this.balls[y][x] != null;
    }

    /**
     * Paints onto the static layer, so boardCanvas has to exist, which needs onSizeChanged to have
     * run; the change shows when the view is next drawn.
     */
    public void drawStopAdsButton() {
        drawDrawable(boardCanvas, buttonDrawable, stopAdsX, buttonY, stopAdsX + buttonSize, buttonY + buttonSize);
        drawDrawable(boardCanvas, getResources().getDrawable(R.drawable.icon_stop_ads), stopAdsX + iconPadding, buttonY + iconPadding,
                stopAdsX + buttonSize - iconPadding, buttonY + buttonSize - iconPadding);
    }

    /**
     * Same as drawStopAdsButton, at coffeeX.
     */
    public void drawCoffeeButton() {
        drawDrawable(boardCanvas, buttonDrawable, coffeeX, buttonY, coffeeX + buttonSize, buttonY + buttonSize);
        drawDrawable(boardCanvas, getResources().getDrawable(R.drawable.icon_kofee), coffeeX + iconPadding, buttonY + iconPadding,
                coffeeX + buttonSize - iconPadding, buttonY + buttonSize - iconPadding);
    }

    /**
     * Only empties the grid slot; the ball stays in ballList.
     */
    public void clearBall(int x, int y) {
        this.balls[y][x] = null;
    }

    /**
     * Also zeroes filledCells and levelComplete, so it has to run before refreshCells recounts the
     * targets.
     */
    public void resetSelection() {
        this.redrawPending = false;
        this.filledCells = 0;
        this.selectionActive = false;
        this.selected = null;
        this.levelComplete = false;
    }

    /**
     * Adds 2 * difficulty + 6 balls, so 10 at difficulty 2, and runs a match scan like any spawn.
     */
    public void spawnBonusBalls() {
        spawnBalls((this.difficulty * 2) + 6);
    }

    /**
     * Drops from the draw list the balls whose removed flag is set.
     */
    public void removeSpentBalls() {
        for (int j = 0; j < ballList.size(); j++) {
            if (ballList.get(j).removed) {
                ballList.remove(j);
                Log.wtf("hhh", "iiiii" + "-" + matchedCells.size());
            }

        }
    }

    public void onIdle() {
    }

    public Ball[][] getBalls() {
        return this.balls;
    }

    /**
     * Updates onTarget for balls with colour type below 7, then scans rows, columns and both
     * diagonal directions for a run of at least three balls with the same colour name. count is
     * the number of same-coloured balls after the first in the current run, so a count of 2 means
     * three in a row. Returns true when a line was found and its removal started.
     */
    public Boolean findMatches() {
        // Once finishGame has set gameOver, no further matches are looked for or removed.
        if (game.gameOver) {
            return false;
        }
        Iterator<Ball> it = ballList.iterator();
        while (it.hasNext()) {
            Ball ball = it.next();
            if (ball.getColorType() < 7) {
                // A ball is on target when its colour type equals the cell's type or the cell's
                // type is 0, so at difficulty 0 any colour counts on a target cell.
                ball.onTarget = ball.getColorType() == cells[ball.getCellX()][ball.getCellY()].getType()
                        || cells[ball.getCellX()][ball.getCellY()].getType() == 0;
            }
        }
        ArrayList<Point> possibleMatch = new ArrayList<>();
        String colorLast = null;
        this.matchedCells = new ArrayList<>();
        int count = 0;
        // Row scan: an empty cell or the end of a row closes the current run and records it if it
        // reached three.
        for (int row = 0; row < this.gridSize; row++) {
            for (int col = 0; col < this.gridSize; col++) {
                if (this.balls[row][col] != null) {
                    if (colorLast != this.balls[row][col].getColorName()) {
                        if (count >= 2) {
                            rememberMatch(possibleMatch);
                            possibleMatch = new ArrayList<>();
                            possibleMatch.add(new Point(col, row));
                        } else {
                            possibleMatch = new ArrayList<>();
                            possibleMatch.add(new Point(col, row));
                            colorLast = this.balls[row][col].getColorName();
                        }
                        count = 0;
                    } else {
                        count++;
                        possibleMatch.add(new Point(col, row));
                    }
                } else {
                    colorLast = "";
                    if (count >= 2) {
                        rememberMatch(possibleMatch);
                    }
                }
            }
            colorLast = "";
            if (count >= 2) {
                rememberMatch(possibleMatch);
            }
        }
        // Column scan, with the same rules and rows and columns swapped.
        for (int col = 0; col < this.gridSize; col++) {
            for (int row = 0; row < this.gridSize; row++) {
                if (this.balls[row][col] != null) {
                    if (colorLast != this.balls[row][col].getColorName()) {
                        if (count >= 2) {
                            rememberMatch(possibleMatch);
                            possibleMatch = new ArrayList<>();
                            possibleMatch.add(new Point(col, row));
                        } else {
                            possibleMatch = new ArrayList<>();
                            possibleMatch.add(new Point(col, row));
                            colorLast = this.balls[row][col].getColorName();
                        }
                        count = 0;
                    } else {
                        count++;
                        possibleMatch.add(new Point(col, row));
                    }
                } else {
                    colorLast = "";
                    if (count >= 2) {
                        rememberMatch(possibleMatch);
                    }
                }
            }
            colorLast = "";
            if (count >= 2) {
                rememberMatch(possibleMatch);
            }
        }
        // Diagonals running down and to the right, started from every cell; steps off the board
        // are skipped by the bounds check.
        for (int xoffset = 0; xoffset < this.gridSize; xoffset++) {
            for (int yoffset = 0; yoffset < this.gridSize; yoffset++) {
                int x = xoffset;
                int y = yoffset;
                do {
                    if ((y < this.gridSize) && (x < this.gridSize)) {
                        if (this.balls[y][x] != null) {
                            if (colorLast != this.balls[y][x].getColorName()) {
                                if (count >= 2) {
                                    rememberMatch(possibleMatch);
                                    possibleMatch = new ArrayList<>();
                                    possibleMatch.add(new Point(x, y));
                                } else {
                                    possibleMatch = new ArrayList<>();
                                    possibleMatch.add(new Point(x, y));
                                    colorLast = this.balls[y][x].getColorName();
                                }
                                count = 0;
                            } else {
                                count++;
                                possibleMatch.add(new Point(x, y));
                            }
                        } else {
                            colorLast = "";
                            if (count >= 2) {
                                rememberMatch(possibleMatch);
                            }
                        }
                    }
                    x++;
                    y++;
                } while (x <= this.gridSize && y < this.gridSize);
                colorLast = "";
                if (count >= 2) {
                    rememberMatch(possibleMatch);
                }
            }
        }
        // Diagonals running down and to the left, started from every cell counted from the
        // bottom-right corner.
        for (int xoffset = 0; xoffset < this.gridSize; xoffset++) {
            for (int yoffset = 0; yoffset < this.gridSize; yoffset++) {
                int x = this.gridSize - xoffset - 1;
                int y = this.gridSize - yoffset - 1;
                do {
                    if ((y < this.gridSize) && (x >= 0)) {
                        if (this.balls[y][x] != null) {
                            if (colorLast != this.balls[y][x].getColorName()) {
                                if (count >= 2) {
                                    rememberMatch(possibleMatch);
                                    possibleMatch = new ArrayList<>();
                                    possibleMatch.add(new Point(x, y));
                                } else {
                                    possibleMatch = new ArrayList<>();
                                    possibleMatch.add(new Point(x, y));
                                    colorLast = this.balls[y][x].getColorName();
                                }
                                count = 0;
                            } else {
                                count++;
                                possibleMatch.add(new Point(x, y));
                            }
                        } else {
                            colorLast = "";
                            if (count >= 2) {
                                rememberMatch(possibleMatch);
                            }
                        }
                    }
                    x--;
                    y++;
                } while (x >= 0 && y < this.gridSize);
                colorLast = "";
                if (count >= 2) {
                    rememberMatch(possibleMatch);
                }
            }
        }
        // Removal runs at once, and removeMatched calls findMatches again until no line remains or
        // the level completes.
        if (this.matchedCells.size() > 0) {
            removeMatched();
            return true;
        }
        return false;
    }

    /**
     * Clears the saved preferences and the won flag, returns to level 1, phase 1 at difficulty 0
     * with score 0, and rebuilds the board.
     */
    public void restartGame() {
        game.clearPrefs();
        game.gameWon = false;
        this.score = 0;
        this.level = 1;
        this.phase = 1;
        this.difficulty = 0;
        resetLevel();
    }

    /**
     * Rebuilds the current level with a fresh spawn of difficulty + 18 balls, keeping score, level
     * and phase.
     */
    public void resetLevel() {
        resetBalls();
        resetSelection();
        refreshCells();
        // Clears the game-over flag set by finishGame before the spawn, so its lines are matched
        // and normal drawing resumes.
        game.gameOver = false;
        spawnBalls(difficulty + 18);
        frozen = false;
        Label label = new Label(this, 0.0f, 0.0f, this.level, "level", "grey");
        this.labels.add(label);
        invalidate();
    }
}
