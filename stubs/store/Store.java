/*
 * Stand-in for the app store's billing service, which can't be had here. It sells nothing: every
 * purchase answers unpaid, unless a test's own call to setPaid has marked the product paid.
 */
package store;

import java.util.HashSet;
import java.util.Set;

public final class Store {
    public static final String COFFEE = "coffee";
    public static final String REMOVE_ADS = "remove_ads";

    private static final Set<String> paid = new HashSet<>();

    private Store() {
    }

    /** Asks the store for product; answers whether it is paid. */
    public static boolean purchase(String product) {
        return isPaid(product);
    }

    public static boolean isPaid(String product) {
        return paid.contains(product);
    }

    /** For tests only. */
    public static void setPaid(String product, boolean isPaid) {
        if (isPaid) {
            paid.add(product);
        } else {
            paid.remove(product);
        }
    }
}
