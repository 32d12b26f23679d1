package com.evdemex.linesmaster1;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.evdemex.linesmaster1.core.Layout;
import com.evdemex.linesmaster1.model.Ball;
import com.evdemex.linesmaster1.view.BoardView;

import ads.Interstitial;
import store.Store;

public class Game extends Activity {
    private static final int GRID_SIZE = 8;

    // gameWon shows the win overlay, gameOver the no-moves overlay.
    public boolean gameWon = false, gameOver = false;
    public SharedPreferences prefs;

    private BoardView board;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        board = new BoardView(this, new Layout(metrics), metrics);
        prefs = getSharedPreferences("game", MODE_PRIVATE);
        board.level = prefs.getInt("level", 1);
        board.phase = prefs.getInt("phase", 1);
        board.difficulty = prefs.getInt("difficulty", 0);
        board.score = prefs.getInt("score", 0);
        // Cells are saved only by saveState(false); without them setup spawns a fresh board.
        board.restoredFromSave = prefs.contains("0 0");
        board.layoutSizes();
        board.setup(this, GRID_SIZE);
        setContentView(board);
        // These buttons draw into the bitmap that onSizeChanged makes, so they wait for the size.
        board.post(() -> {
            board.drawCoffeeButton();
            if (!Store.isPaid(Store.REMOVE_ADS)) {
                board.drawStopAdsButton();
            }
            board.invalidate();
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveState(false);
    }

    /** Saves level, phase, difficulty and score, and unless newLevel each cell as "row column". */
    public void saveState(Boolean newLevel) {
        SharedPreferences.Editor editor = prefs.edit().clear()
                .putInt("level", board.level)
                .putInt("phase", board.phase)
                .putInt("difficulty", board.difficulty)
                .putInt("score", board.score);
        if (!newLevel) {
            for (int row = 0; row < GRID_SIZE; row++) {
                for (int column = 0; column < GRID_SIZE; column++) {
                    Ball ball = board.balls[row][column];
                    editor.putInt(row + " " + column, ball == null ? 0 : ball.getColorType());
                }
            }
        }
        editor.apply();
    }

    public void clearPrefs() {
        prefs.edit().clear().apply();
    }

    public void showInterstitial() {
        if (!Store.isPaid(Store.REMOVE_ADS)) {
            Interstitial.show(this);
        }
    }
}
