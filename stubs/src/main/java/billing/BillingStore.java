package billing;

import android.content.Context;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app store's billing service (no store is reached here). It sells the products
 * that a test adds, and answers every purchase unpaid unless a test's own call to setPaying makes
 * it pay.
 */
public class BillingStore {
    private static final Map<String, String> PRICES = new HashMap<>();
    // orderId -> productId of the paid orders not consumed yet
    private static final Map<String, String> OWNED = new LinkedHashMap<>();
    private static boolean paying;

    public static synchronized void addProduct(String productId, String price) {
        PRICES.put(productId, price);
    }

    public static synchronized void setPaying(boolean pays) {
        paying = pays;
    }

    public static BillingStore connect(Context context) {
        return new BillingStore();
    }

    /**
     * @return the product's price, null when the store has no such product
     */
    public String getPrice(String productId) {
        synchronized (BillingStore.class) {
            return PRICES.get(productId);
        }
    }

    /**
     * @return the new order's id, null when the purchase was not paid
     */
    public String purchase(String productId) {
        synchronized (BillingStore.class) {
            if (!paying || !PRICES.containsKey(productId)) {
                return null;
            }
            String orderId = "order-" + UUID.randomUUID();
            OWNED.put(orderId, productId);
            return orderId;
        }
    }

    public Map<String, String> getOwnedOrders() {
        synchronized (BillingStore.class) {
            return new LinkedHashMap<>(OWNED);
        }
    }

    public void consume(String orderId) {
        synchronized (BillingStore.class) {
            OWNED.remove(orderId);
        }
    }
}
