/*
 * Checks the billing side of the bridge against the static BillingStore: price lookups, the
 * product map, and a purchase the game sees as owned until DoOrder consumes it. Replies reach the
 * game as OnX(json) messages, which lastArgs unwraps.
 */
package hct.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import billing.BillingStore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

public class PayTest extends BridgeTest {

    // The argument of the last message the game got, which must be that method's.
    private String lastArgs(String method) {
        String prefix = "(singleton)SDKManager." + method + "(";
        assertTrue(lastUnityMessage().startsWith(prefix));
        // Drops the prefix and the closing parenthesis, leaving only the JSON argument.
        return lastUnityMessage().substring(prefix.length(), lastUnityMessage().length() - 1);
    }

    @Test
    public void pricesAreLookedUp() {
        BillingStore.addProduct("gems_10", "$1.99");
        BillingStore.addProduct("gems_50", "$7.99");
        sdk.GetIapPrice("gems_10", "");
        assertEquals("$1.99", JSON.parseObject(lastArgs("OnGetIapPrice")).getString("price"));
        sdk.GetIapPrice("gems_50", "");
        assertEquals("gems_50", JSON.parseObject(lastArgs("OnGetIapPrice")).getString("iapCode"));
        assertEquals("$7.99", JSON.parseObject(lastArgs("OnGetIapPrice")).getString("price"));
        // An unknown product gets an empty price and is still kept in the products map with "".
        sdk.GetIapPrice("unknown", "");
        assertEquals("", JSON.parseObject(lastArgs("OnGetIapPrice")).getString("price"));
        assertEquals(JSON.parseObject("{\"gems_10\":\"$1.99\",\"gems_50\":\"$7.99\",\"unknown\":\"\"}"),
                JSON.parseObject(sdk.GetProductsInfo()));
    }

    @Test
    public void purchaseIsOwnedUntilConsumed() {
        BillingStore.addProduct("no_ads", "$2.99");
        // With paying off, a purchase sends an empty result.
        sdk.BuySomething("no_ads");
        assertEquals("(singleton)SDKManager.OnBuySomething()", lastUnityMessage());

        // Paying is static state on BillingStore, so finally turns it off for later tests even
        // when an assertion fails.
        BillingStore.setPaying(true);
        try {
            // Even while paying, an unknown product gives an empty result.
            sdk.BuySomething("unknown");
            assertEquals("(singleton)SDKManager.OnBuySomething()", lastUnityMessage());
            sdk.BuySomething("no_ads");
        } finally {
            BillingStore.setPaying(false);
        }
        JSONObject order = JSON.parseObject(lastArgs("OnBuySomething"));
        assertEquals("no_ads", order.getString("productId"));

        sdk.GetOwnedProducts();
        // The owned list holds the same order object the purchase returned.
        assertEquals(order, JSON.parseArray(lastArgs("OnGetOwnedProducts")).getJSONObject(0));
        // Consuming by order id empties the owned list.
        sdk.DoOrder(order.getString("orderId"));
        sdk.GetOwnedProducts();
        assertEquals(new JSONArray(), JSON.parseArray(lastArgs("OnGetOwnedProducts")));
    }
}
