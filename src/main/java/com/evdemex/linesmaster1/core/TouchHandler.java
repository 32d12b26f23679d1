/*
 * Turns each finger lift on the board view into one game action and then asks the view to redraw.
 * tap decides in a fixed order: a won or lost overlay takes any tap, a frozen board ignores it,
 * the button row sends the x to pressButton, and a point inside the grid becomes a column and row
 * for tapCell. tapCell keeps a selection across taps in the board's selected and selectionActive
 * fields. A tap on a ball selects it, and a later tap on an empty cell that findPath can reach
 * hands the ball that path to walk.
 */
package com.evdemex.linesmaster1.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.evdemex.linesmaster1.Game;
import com.evdemex.linesmaster1.R;
import com.evdemex.linesmaster1.model.Ball;
import com.evdemex.linesmaster1.view.BoardView;

import java.util.ArrayList;

import store.Store;

public class TouchHandler implements View.OnTouchListener {
    private final BoardView board;

    public TouchHandler(BoardView board) {
        this.board = board;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only ACTION_UP acts, so a DOWN and UP pair counts as one tap; returning true for every
        // event, DOWN included, keeps the rest of the gesture coming to this listener.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            tap((int) event.getX(), (int) event.getY());
            board.invalidate();
        }
        return true;
    }

    private void tap(int x, int y) {
        Game game = board.game;
        Layout layout = board.layout;
        // An end overlay takes any tap.
        if (game.gameWon) {
            board.restartGame();
        } else if (game.gameOver) {
            board.resetLevel();
        } else if (board.frozen) {
            // This check follows the overlay checks, so a won or lost game still answers a tap
            // while frozen is set.
            return;
        } else if (y >= board.buttonY && y < board.buttonY + board.buttonSize) {
            pressButton(x);
        } else if (x >= layout.left && x < layout.right && y >= layout.top && y < layout.bottom) {
            // Integer division maps a pixel to a cell: with left 20 and cellSize 120, x 265 gives
            // (265 - 20) / 120 = 2. Column is passed first, then row.
            tapCell((x - layout.left) / layout.cellSize, (y - layout.top) / layout.cellSize);
        }
    }

    private boolean hits(int x, int buttonX) {
        // The span is half-open, so a button covers buttonX up to buttonX + buttonSize - 1.
        return x >= buttonX && x < buttonX + board.buttonSize;
    }

    private void pressButton(int x) {
        Context context = board.getContext();
        // The first button whose span holds x wins; the share button has no field of its own and
        // sits at layout.left.
        if (hits(x, board.refreshX)) {
            board.resetLevel();
        } else if (hits(x, board.helpX)) {
            new AlertDialog.Builder(context).setMessage(R.string.instructions)
                    .setPositiveButton(android.R.string.ok, null).show();
        } else if (hits(x, board.layout.left)) {
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                    context.getString(R.string.share_txt, context.getString(R.string.app_name), board.level, board.score));
            context.startActivity(Intent.createChooser(send, null));
        } else if (hits(x, board.coffeeX)) {
            buy(context, Store.COFFEE);
        } else if (hits(x, board.stopAdsX) && !Store.isPaid(Store.REMOVE_ADS)) {
            buy(context, Store.REMOVE_ADS);
        }
    }

    private void buy(Context context, String product) {
        // The boolean from Store.purchase picks the toast text.
        int answer = Store.purchase(product) ? R.string.thanks_txt : R.string.purchase_failed;
        Toast.makeText(context, answer, Toast.LENGTH_SHORT).show();
    }

    private void tapCell(int cellX, int cellY) {
        // Any ball tapped replaces the current selection, even while another ball is selected.
        if (board.hasBallAt(cellX, cellY)) {
            board.selected = board.balls[cellY][cellX];
            board.selectionActive = true;
        } else if (board.selectionActive) {
            Ball ball = board.selected;
            // balls is indexed [row][column], so the selected ball's cellY comes first when it is
            // looked up there.
            ArrayList<Point> path = board.findPath(ball.getCellX(), ball.getCellY(), cellX, cellY);
            // An empty path: the cell can't be reached, and the ball stays selected.
            if (!path.isEmpty()) {
                // clearBall must run while the ball still holds its old cell; setCellX and
                // setCellY come after it, and setToCell then places the ball at its new cell
                // before it moves.
                board.clearBall(ball.getCellX(), ball.getCellY());
                ball.setCellX(cellX);
                ball.setCellY(cellY);
                board.setToCell(ball);
                // moveAlong only stores the path; Ball.draw walks it one step per frame, so the
                // ball's pixels lag behind its new cell.
                ball.moveAlong(path);
                // The selection ends only on a move that has a path.
                board.selectionActive = false;
                board.selected = null;
            }
        }
    }
}
