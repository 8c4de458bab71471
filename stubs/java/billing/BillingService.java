/*
 * Stand-in for the store's billing service behind AdHelper (billing is not rebuilt). It answers
 * unpaid: a checkout ends without a purchase. Only a test's own call to setPurchaseToken makes it
 * report a purchase.
 */
package billing;

public final class BillingService {
    private static String purchaseToken;
    /**
     * How many checkouts were started.
     */
    public static int checkouts;

    /**
     * The token of the pro purchase, or null while unpaid.
     */
    public static String getPurchaseToken() {
        return purchaseToken;
    }

    /**
     * Starts a checkout; this stand-in answers at once that nothing was bought.
     */
    public static boolean checkout(String sku) {
        checkouts++;
        return false;
    }

    public static void setPurchaseToken(String token) {
        purchaseToken = token;
    }
}
