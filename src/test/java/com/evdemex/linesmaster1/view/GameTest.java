/*
 * Robolectric tests that run Game on an emulated phone of the configured size and play it through
 * real touch events. The five-argument start writes a saved game into the preferences Game reads,
 * so each test begins on a chosen board. Play's touch, tap and frames send taps and draw until the
 * board is still. rows() reads the board back as one string, '.' for an empty cell and '/' after
 * each row, so a whole board can be compared at once.
 */
package com.evdemex.linesmaster1.view;

import static com.evdemex.linesmaster1.view.Play.frames;
import static com.evdemex.linesmaster1.view.Play.tap;
import static com.evdemex.linesmaster1.view.Play.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import com.evdemex.linesmaster1.Game;
import com.evdemex.linesmaster1.R;
import com.evdemex.linesmaster1.model.Ball;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import ads.Interstitial;
import store.Store;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class GameTest {
    private ActivityController<Game> controller;
    private Game game;
    private BoardView board;

    @After
    public void unpay() {
        // Sets ad removal back to unpaid after each test, because
        // paidAdRemovalHidesItsButtonAndTheAds sets it to paid.
        Store.setPaid(Store.REMOVE_ADS, false);
    }

    private void start() {
        // setup() takes Game through create, start and resume, so onCreate has restored or dealt
        // the board.
        controller = Robolectric.buildActivity(Game.class).setup();
        game = controller.get();
        board = Play.board(game);
    }

    /** Starts on a saved game: each row a string of colour types, '.' for an empty cell. */
    private void start(int level, int phase, int difficulty, String... rows) {
        // The keys match Game's: level, phase, difficulty and one "row column" key per cell. Score
        // isn't written, so Game reads its default of 0.
        SharedPreferences.Editor editor = Play.prefs().edit()
                .putInt("level", level).putInt("phase", phase).putInt("difficulty", difficulty);
        for (int row = 0; row < 8; row++) {
            for (int column = 0; column < 8; column++) {
                // Missing rows and columns past a string's end count as '.', so "" is an empty row
                // and "1" is one ball at column 0. A digit becomes its type: '3' - '0' = 3.
                char type = row < rows.length && column < rows[row].length() ? rows[row].charAt(column) : '.';
                editor.putInt(row + " " + column, type == '.' ? 0 : type - '0');
            }
        }
        // commit writes synchronously, so the values are in place before Game reads them in
        // onCreate.
        editor.commit();
        start();
        // Lets opening animations finish, along with any lines already on the saved board;
        // linesInAColumnAndBothDiagonalsGoAndScoreByLength relies on this.
        frames(board);
    }

    private int centre(int cell, int origin) {
        // With left 20 and cellSize 120, cell 2 gives 20 + 240 + 60 = 320.
        return origin + cell * board.layout.cellSize + board.layout.cellSize / 2;
    }

    private void tapCell(int x, int y) {
        tap(board, centre(x, board.layout.left), centre(y, board.layout.top));
    }

    private void tapButton(int buttonX) {
        // Taps the middle of the button whose left edge is buttonX.
        tap(board, buttonX + board.buttonSize / 2, board.buttonY + board.buttonSize / 2);
    }

    private String rows() {
        StringBuilder rows = new StringBuilder();
        for (Ball[] row : board.balls) {
            for (Ball ball : row) {
                rows.append(ball == null ? '.' : (char) ('0' + ball.getColorType()));
            }
            rows.append('/');
        }
        return rows.toString();
    }

    // The first screen.
    @Test
    public void startShowsLevelOneWithEighteenBallsAndPhaseOneTargets() {
        // With no save, Game deals level 1: 18 balls, three target cells and the any-colour target
        // at [3][3]. The one label is the level label, which frames fades out.
        start();
        assertEquals(1, board.level);
        assertEquals(0, board.score);
        assertEquals(18, board.ballList.size());
        int targets = 0;
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                targets += board.cells[x][y].getType() == 7 ? 0 : 1;
            }
        }
        assertEquals(3, targets);
        assertEquals(0, board.cells[3][3].getType());
        assertEquals(1, board.labels.size());
        frames(board);
        assertTrue(board.labels.isEmpty());
    }

    // A ball is selected and moved; a move that makes no line brings new balls.
    @Test
    public void movedBallWalksItsPathThenNewBallsCome() {
        // Balls sit at (0,0), (2,0) and (0,7). touch is used instead of tap, so the loop below
        // draws the frames and can watch the ball between them.
        start(1, 1, 0, "1.2.....", "", "", "", "", "", "", "3.......");
        Ball ball = board.balls[0][0];
        ArrayList<Point> path = board.findPath(0, 0, 7, 7);
        tapCell(0, 0);
        assertSame(ball, board.selected);
        touch(board, centre(7, board.layout.left), centre(7, board.layout.top));
        Bitmap screen = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        ArrayList<Point> visited = new ArrayList<>();
        // Each frame records any path cell whose centre the ball now sits on. The loop stops at
        // (7,7) or after 100 frames; visited must then equal path, point for point and in order.
        for (int frame = 0; frame < 100 && !visited.contains(new Point(7, 7)); frame++) {
            board.draw(new Canvas(screen));
            for (Point cell : path) {
                if (ball.getPixelX() == centre(cell.x, board.layout.left) && ball.getPixelY() == centre(cell.y, board.layout.top)
                        && !visited.contains(cell)) {
                    visited.add(cell);
                }
            }
        }
        assertEquals(path, visited);
        assertSame(ball, board.balls[7][7]);
        assertNull(board.balls[0][0]);
        // The three balls plus six new ones, since the move formed no line.
        assertEquals(3 + 6, board.ballList.size());
    }

    @Test
    public void lineOfThreeIsRemovedAndScores() {
        // Moving the ball at (2,2) to (2,0) completes a row of three, which scores 3 * 10 = 30 and
        // leaves the board empty.
        start(1, 1, 0, "11......", "", "..1.....");
        tapCell(2, 2);
        tapCell(2, 0);
        assertEquals(30, board.score);
        assertEquals("......../".repeat(8), rows());
        assertTrue(board.ballList.isEmpty());
    }

    // The line on phase 1's targets completes level 1; level 2 is saved without cells.
    @Test
    public void lineOnTheTargetsStartsTheNextLevel() {
        // Moving the ball at (4,5) to (4,3) makes row 3 columns 2 to 4 a line through the phase 1
        // target at (3,3). Level 2 moves the any-colour target to [4][2]; no ad shows at level 2.
        start(1, 1, 0, "", "", "", "..11....", "", "....1...");
        tapCell(4, 5);
        tapCell(4, 3);
        assertEquals(2, board.level);
        assertEquals(2, board.phase);
        assertEquals(0, board.cells[4][2].getType());
        assertEquals(7, board.cells[3][3].getType());
        assertEquals(2, Play.prefs().getInt("level", 0));
        assertFalse(Play.prefs().contains("0 0"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The level 2 save has no cell keys, so this start deals 18 fresh balls.
        start();
        assertEquals(2, board.level);
        assertEquals(18, board.ballList.size());
    }

    // New balls find no free cell; a tap replays the level.
    @Test
    public void fullBoardShowsNoMovesAndATapReplays() {
        String[] rows = new String[8];
        for (int y = 0; y < 8; y++) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < 8; x++) {
                // Neighbours in a row, column or diagonal never share a colour.
                row.append((x + 3 * y) % 6 + 1);
            }
            rows[y] = row.toString();
        }
        // Leaves the last two cells of row 7 empty, 62 balls in all.
        rows[7] = rows[7].substring(0, 6) + "..";
        start(3, 3, 0, rows);
        tapCell(5, 7);
        tapCell(6, 7);
        assertTrue(game.gameOver);
        // touch on any cell is taken by the overlay, which replays level 3 with 18 new balls.
        touch(board, centre(0, board.layout.left), centre(0, board.layout.top));
        assertFalse(game.gameOver);
        assertEquals(3, board.level);
        assertEquals(18, board.ballList.size());
    }

    // Completing level 84 wins; a tap starts level 1 again.
    @Test
    public void lastLevelWinsAndATapRestarts() {
        // Column 3 holds type 6 in rows 2, 3, 5 and 6; moving the ball at (4,4) into (3,4) makes
        // five in a column, scoring 5 * 30.
        start(84, 12, 6, "", "", "...6....", "...6....", "....6...", "...6....", "...6....");
        tapCell(4, 4);
        tapCell(3, 4);
        assertTrue(game.gameWon);
        assertEquals(84, board.level);
        assertEquals(12, board.phase);
        assertEquals(5 * 30, board.score);
        touch(board, centre(0, board.layout.left), centre(0, board.layout.top));
        assertFalse(game.gameWon);
        assertEquals(1, board.level);
        assertEquals(0, board.score);
        // The restart leaves no saved key at all.
        assertTrue(Play.prefs().getAll().isEmpty());
    }

    @Test
    public void refreshDealsANewBoard() {
        start(5, 5, 0, "12......");
        // One pixel inside the refresh button's corner is enough; the level stays 5 and 18 balls
        // are dealt.
        touch(board, board.refreshX + 1, board.buttonY + 1);
        assertEquals(5, board.level);
        assertEquals(18, board.ballList.size());
    }

    @Test
    public void helpShowsInstructionsAndShareOffersLevelAndScore() {
        start(7, 7, 0, "1.......");
        tapButton(board.helpX);
        assertEquals(game.getString(R.string.instructions), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The share button is the one at layout.left. Its chooser wraps an ACTION_SEND whose text
        // fills share_txt with level 7 and score 0.
        tapButton(board.layout.left);
        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("I reached level 7/84 with a score of 0 in Target Lines!", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // The store answers unpaid; past level 15 each new level shows an ad.
    @Test
    public void unpaidPurchasesFailAndAdsShowFromLevelSixteen() {
        // Balls at (2,2), (3,3) and (5,4): moving the last one to (4,4) completes a diagonal of
        // three.
        start(15, 3, 1, "", "", "..1.....", "...1....", ".....1..");
        tapButton(board.coffeeX);
        assertEquals(game.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        // Clearing the toasts here means the next check sees a toast from the stop-ads tap, not
        // the coffee one.
        ShadowToast.reset();
        tapButton(board.stopAdsX);
        assertEquals(game.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
        tapCell(5, 4);
        tapCell(4, 4);
        assertEquals(16, board.level);
        // Reaching level 16 unpaid shows the interstitial as a dialog titled Interstitial.TITLE.
        assertEquals(Interstitial.TITLE, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void paidAdRemovalHidesItsButtonAndTheAds() {
        Store.setPaid(Store.REMOVE_ADS, true);
        start(15, 3, 1, "", "", "..1.....", "...1....", ".....1..");
        Bitmap screen = frames(board);
        int buttonMiddle = board.buttonY + board.buttonSize / 2;
        // Pixels 2 px either side of a button's left edge match where nothing is drawn. So the
        // stop-ads button is absent while the coffee button is drawn.
        assertEquals(screen.getPixel(board.stopAdsX - 2, buttonMiddle), screen.getPixel(board.stopAdsX + 2, buttonMiddle));
        assertNotEquals(screen.getPixel(board.coffeeX - 2, buttonMiddle), screen.getPixel(board.coffeeX + 2, buttonMiddle));
        tapCell(5, 4);
        tapCell(4, 4);
        assertEquals(16, board.level);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // Leaving saves every cell; starting again restores them.
    @Test
    public void pausedGameStartsAgainOnTheSameBoard() {
        start();
        frames(board);
        String before = rows();
        int score = board.score;
        // pause runs onPause, which saves every cell through saveState(false); the second start
        // restores them.
        controller.pause();
        start();
        assertEquals(before, rows());
        assertEquals(score, board.score);
        assertEquals(1, board.level);
    }

    // The rules: findPath, and taps it turns down.
    @Test
    public void findPathFindsNoWayIntoABallOrAWalledCell() {
        // (1,1) holds a ball and every neighbour of (0,0) holds one too, so neither cell can be
        // reached from (7,7). A path to a neighbouring cell holds only that cell, not the start.
        start(1, 1, 0, ".2", "23", "", "", "", "", "", ".......1");
        assertTrue(board.findPath(7, 7, 1, 1).isEmpty());
        assertTrue(board.findPath(7, 7, 0, 0).isEmpty());
        assertEquals(Arrays.asList(new Point(7, 6)), board.findPath(7, 7, 7, 6));
        tapCell(7, 7);
        // The tap on an unreachable cell moves nothing and keeps the selection; a tap on another
        // ball then selects that ball.
        tapCell(0, 0);
        assertNull(board.balls[0][0]);
        assertSame(board.balls[7][7], board.selected);
        tapCell(1, 1);
        assertSame(board.balls[1][1], board.selected);
    }

    // The rules: findMatches in a column and both diagonals; runs of 3, 4 and 5 score 10, 20, 30 a ball.
    @Test
    public void linesInAColumnAndBothDiagonalsGoAndScoreByLength() {
        // Column 0 holds three 1s, the diagonal from (4,7) to (1,4) holds four 2s, and the one
        // from (7,1) to (3,5) holds five 3s: 30 + 80 + 150. The two 4s stay.
        start(1, 1, 0, "1.......", "1......3", "1.....3.", ".....3..", ".2..3...", "..23....", "...2..44", "....2...");
        assertEquals("......../".repeat(6) + "......44/......../", rows());
        assertEquals(3 * 10 + 4 * 20 + 5 * 30, board.score);
    }
}
