/*
 * Connects the game to a BillingStore for prices, purchases, consumption and owned orders. init
 * must run first, because every other method goes through the store it connects. Each query
 * answers by sending a named message with a JSON body to Unity through SDKManager.send2Unity.
 * getProductsInfo instead returns the cached price map directly.
 */
package i4;

import android.app.Activity;

import billing.BillingStore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import hct.color.SDKManager;

import java.util.Map;

/**
 * In-app purchases through the app store's billing service; the results go to the game.
 */
public class PayCenter {
    private BillingStore store;
    // iapCode -> price of every product looked up so far
    private final JSONObject prices = new JSONObject();

    public void init(Activity activity) {
        store = BillingStore.connect(activity);
    }

    public void getIapPrice(String iapCode) {
        String price = store.getPrice(iapCode);
        // A null price is cached as "", so the cache and the message always carry a string. A
        // later lookup of the same code overwrites it; for example, code "coins_100" with no price
        // sends {"iapCode":"coins_100","price":""}.
        prices.put(iapCode, price != null ? price : "");
        JSONObject result = new JSONObject();
        result.put("iapCode", iapCode);
        result.put("price", prices.getString(iapCode));
        SDKManager.getInstance().send2Unity("OnGetIapPrice", result.toJSONString());
    }

    public String getProductsInfo() {
        // Only codes already passed to getIapPrice appear here; before any lookup the result is
        // "{}".
        return prices.toJSONString();
    }

    public void purchase(String productId, Activity activity) {
        String orderId = store.purchase(productId);
        // The receiver gets either {"productId":...,"orderId":...} or an empty string when the
        // store returned no order id.
        SDKManager.getInstance().send2Unity("OnBuySomething", orderId != null ? order(productId, orderId).toJSONString() : "");
    }

    public void doOrder(String orderId) {
        store.consume(orderId);
    }

    public void queryOwnedProducts(Activity activity) {
        JSONArray orders = new JSONArray();
        for (Map.Entry<String, String> owned : store.getOwnedOrders().entrySet()) {
            // getOwnedOrders maps order id to product id, so key and value swap places here to fit
            // order(productId, orderId).
            orders.add(order(owned.getValue(), owned.getKey()));
        }
        SDKManager.getInstance().send2Unity("OnGetOwnedProducts", orders.toJSONString());
    }

    private static JSONObject order(String productId, String orderId) {
        JSONObject order = new JSONObject();
        order.put("productId", productId);
        order.put("orderId", orderId);
        return order;
    }
}
