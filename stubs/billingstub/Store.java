// Stand-in for the app store's billing service, which is not rebuilt. Every purchase answers
// unpaid; only a test's own call to answerPaid makes it answer paid.
package billingstub;

import android.util.Log;

public class Store {
    private static boolean sAnswerPaid;

    /** For tests alone. */
    public static void answerPaid(boolean paid) {
        sAnswerPaid = paid;
    }

    /** Asks to buy the product; true when it was paid for. */
    public static boolean purchase(String sku) {
        Log.d("Store", "purchase " + sku + ": " + (sAnswerPaid ? "paid" : "unpaid"));
        return sAnswerPaid;
    }
}
