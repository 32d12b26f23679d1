/*
 * Helpers shared with GameTest, plus a test that replays taps given on the command line. prefs
 * opens the same preferences Game opens, and board takes the BoardView out of the activity's
 * content view. touch sends a tap without drawing, frames draws until the view stops asking, and
 * tap does both. play copies target/play.save into those preferences before Game starts and writes
 * them back after the pause, so each fresh Robolectric run picks up where the last one stopped.
 */
package com.evdemex.linesmaster1.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evdemex.linesmaster1.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Map;
import java.util.Properties;

/**
 * The start: Robolectric stands in for the phone and this class does the phone's part. It starts
 * Game as the launcher does, sends each tap of -Dtaps="x,y x,y" (the board view's pixels) as a
 * DOWN and an UP, draws frames as the display would until the board asks for none, prints what
 * the phone would show beside the board, and writes the screen to target/play.png. Like a phone,
 * it keeps the game between runs (target/play.save, written when the game pauses).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Play {
    /**
     * Caps the frame loop, so a board that keeps asking for redraws can't hang the run.
     */
    private static final int MAX_FRAMES = 2000;
    private static final File SAVE = new File("target/play.save");

    public static SharedPreferences prefs() {
        // Same name and mode as Game's getSharedPreferences call, so both see the same saved game.
        return RuntimeEnvironment.getApplication().getSharedPreferences("game", Context.MODE_PRIVATE);
    }

    public static BoardView board(Game game) {
        // Game passes the board to setContentView, so it is the first child of the content frame.
        return (BoardView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Draws frames, as the display would, until the board asks for no more; returns the last. */
    public static Bitmap frames(BoardView board) {
        Bitmap screen = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        int frame = 0;
        do {
            // Runs queued main-thread tasks before each frame, such as the post in Game.onCreate
            // that draws the buttons.
            shadowOf(Looper.getMainLooper()).idle();
            board.draw(new Canvas(screen));
        } while (board.isDirty() && ++frame < MAX_FRAMES);
        return screen;
    }

    /** A finger's tap, a DOWN and an UP, without drawing. */
    public static void touch(BoardView board, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both events share one time; the handler acts only on UP, and DOWN is sent as a finger
        // would send it.
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    public static Bitmap tap(BoardView board, float x, float y) {
        touch(board, x, y);
        return frames(board);
    }

    @Test
    public void play() throws Exception {
        SharedPreferences.Editor editor = prefs().edit();
        if (SAVE.exists()) {
            Properties saved = new Properties();
            saved.load(new FileReader(SAVE));
            // Properties hold strings, so each value is parsed back to an int; Game stores only
            // ints.
            saved.forEach((key, value) -> editor.putInt((String) key, Integer.parseInt((String) value)));
        }
        // commit runs before the activity is built, so onCreate reads the loaded save.
        editor.commit();
        ActivityController<Game> controller = Robolectric.buildActivity(Game.class).setup();
        Game game = controller.get();
        BoardView board = board(game);
        int size = board.layout.cellSize, half = board.buttonSize / 2;
        // Prints the centres of cell (x, y) and of each button, the numbers needed to write
        // -Dtaps.
        System.out.printf("cell (x, y) centre: %d + x * %d, %d + y * %d; buttons at y %d: share %d, no ads %d, "
                        + "coffee %d, help %d, refresh %d%n", board.layout.left + size / 2, size,
                board.layout.top + size / 2, size, board.buttonY + half, board.layout.left + half,
                board.stopAdsX + half, board.coffeeX + half, board.helpX + half, board.refreshX + half);
        Bitmap screen = frames(board);
        AlertDialog dialog = null;
        Toast toast = null;
        // An empty or blank taps property splits into one empty string, which is skipped.
        for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
            if (tap.isEmpty()) {
                continue;
            }
            String[] xy = tap.split(",");
            screen = tap(board, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            System.out.printf("tap %s: level %d/84, score %d%n", tap, board.level, board.score);
            // Comparing with the last dialog seen prints each new dialog once; it is then
            // dismissed.
            if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
                dialog = ShadowAlertDialog.getLatestAlertDialog();
                ShadowAlertDialog shown = shadowOf(dialog);
                System.out.println("  dialog: " + shown.getTitle() + " " + shown.getMessage());
                dialog.dismiss();
            }
            if (ShadowToast.getLatestToast() != toast) {
                toast = ShadowToast.getLatestToast();
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            // getNextStartedActivity takes the intent off the started queue, so each one is
            // printed once. The text is read from the send intent that the share chooser wraps.
            Intent started = shadowOf(game).getNextStartedActivity();
            if (started != null) {
                Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("  started: " + started.getAction() + " " + shared.getStringExtra(Intent.EXTRA_TEXT));
            }
        }
        try (FileOutputStream png = new FileOutputStream("target/play.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        // onPause calls saveState(false), so the preferences read below hold every cell.
        controller.pause();
        Properties saved = new Properties();
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            // Values are written back as decimal strings, the form that the load above parses.
            saved.setProperty(entry.getKey(), entry.getValue().toString());
        }
        saved.store(new FileWriter(SAVE), "the game as Game saved it");
        System.out.printf("level %d/84, score %d; the screen is in target/play.png%n", board.level, board.score);
    }
}
