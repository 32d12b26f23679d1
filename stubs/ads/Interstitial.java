/*
 * Stand-in for the ad network, which can't be had here: an interstitial ad is a plain dialog that
 * says where the ad would be.
 */
package ads;

import android.app.AlertDialog;
import android.content.Context;

public final class Interstitial {
    public static final String TITLE = "Ad";

    private Interstitial() {
    }

    public static void show(Context context) {
        new AlertDialog.Builder(context).setTitle(TITLE).setMessage("An interstitial ad shows here.")
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
