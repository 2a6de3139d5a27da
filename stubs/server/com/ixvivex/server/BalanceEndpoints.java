// Stand-in for the app's API server: coins and points (the brands and stocks a user holds points
// with, the points' transactions, and the report of a coin purchase).
package com.ixvivex.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * All need a session. Points come from opening a brand's stock capsule (Posts: a StockTransaction).
 * profile/brands.get/ {}: {BRANDS: [{USER: the brand as ApiServer.userJson shapes it, POINTS}]},
 * the brands the caller holds points with (in the reference data's order), with the points got
 * from each.
 * profile/stock.get/ {BRAND_ID}: [{STOCK: the stock as Posts.stockJson shapes it (ID the stock's,
 * NAME the brand's, DESCRIPTION), POINTS}], the brand's stocks with the caller's points from each.
 * profile/stock.transactions/ {STOCK_ID} or {BRAND_ID} or {}: the caller's transactions of that
 * stock, of that brand's stocks, or all, newest first; each is its stock as Posts.stockJson shapes
 * it, with DATE_CREATE the transaction's date and VALUE its points.
 * profile.purchase/ {PURCHASE (the purchase's JSON as the billing host signed it),
 * PURCHASE_SIGNATURE, ...}: credits a coin pack (productId ixvivex_coins_package_N: N coins) and
 * answers {TOTAL_COINS} only for a purchase whose signature verifies (SHA1withRSA) against the
 * app's billing public key held here, once per purchase token; anything else is 10173 and
 * credits nothing. No key is configured (PUBLIC_KEY is empty), so every purchase is refused.
 */
public class BalanceEndpoints implements Endpoints {
    /** The app's billing public key (base64 X.509), as the server would hold it: none here. */
    static final String PUBLIC_KEY = "";
    static final String COIN_PACK_PREFIX = "ixvivex_coins_package_";

    private final Set<String> mCreditedTokens = new HashSet<>();

    @Override
    public void register(final ApiServer server) {
        final Posts posts = server.posts();

        server.on("profile/brands.get/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                JSONArray brands = new JSONArray();
                for (User brand : posts.reference().brands) {
                    int points = 0;
                    boolean holds = false;
                    for (Posts.StockTransaction t : transactions(posts, request.user))
                        if (t.stock.brand == brand) {
                            points += t.points;
                            holds = true;
                        }
                    if (holds)
                        brands.put(new JSONObject().put("USER", server.userJson(brand, request.user)).put("POINTS", points));
                }
                return new JSONObject().put("BRANDS", brands);
            }
        });

        server.on("profile/stock.get/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                String brandId = request.require("BRAND_ID");
                JSONArray stocks = new JSONArray();
                for (Reference.Stock stock : posts.reference().stocks) {
                    if (!stock.brand.id.equals(brandId))
                        continue;
                    int points = 0;
                    for (Posts.StockTransaction t : transactions(posts, request.user))
                        if (t.stock == stock)
                            points += t.points;
                    stocks.put(new JSONObject().put("STOCK", posts.stockJson(stock, request.user)).put("POINTS", points));
                }
                return stocks;
            }
        });

        server.on("profile/stock.transactions/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                String stockId = request.get("STOCK_ID");
                String brandId = request.get("BRAND_ID");
                List<Posts.StockTransaction> list = transactions(posts, request.user);
                JSONArray answer = new JSONArray();
                for (int i = list.size() - 1; i >= 0; i--) {
                    Posts.StockTransaction t = list.get(i);
                    if (!stockId.isEmpty() && !t.stock.id.equals(stockId))
                        continue;
                    if (!brandId.isEmpty() && !t.stock.brand.id.equals(brandId))
                        continue;
                    answer.put(posts.stockJson(t.stock, request.user)
                            .put("DATE_CREATE", ApiServer.date(t.date))
                            .put("VALUE", String.valueOf(t.points)));
                }
                return answer;
            }
        });

        server.on("profile.purchase/", true, new Endpoint() {
            @Override
            public Object answer(ApiRequest request) throws Exception {
                String purchase = request.get("PURCHASE");
                if (!verified(purchase, request.get("PURCHASE_SIGNATURE")))
                    throw new ApiError(ApiError.NOT_ALLOWED, "The purchase's signature does not verify");
                JSONObject json = new JSONObject(purchase);
                String sku = json.optString("productId");
                String token = json.optString("purchaseToken");
                if (!sku.matches(COIN_PACK_PREFIX + "[0-9]+") || token.isEmpty() || !mCreditedTokens.add(token))
                    throw new ApiError(ApiError.NOT_ALLOWED, "The purchase is not a new coin pack");
                request.user.coins += Integer.parseInt(sku.substring(COIN_PACK_PREFIX.length()));
                return new JSONObject().put("TOTAL_COINS", String.valueOf(request.user.coins));
            }
        });
    }

    private static List<Posts.StockTransaction> transactions(Posts posts, User user) {
        List<Posts.StockTransaction> out = new ArrayList<>();
        for (Posts.StockTransaction t : posts.transactions())
            if (t.user == user)
                out.add(t);
        return out;
    }

    /** Whether signature (base64) is the SHA1withRSA signature of data under PUBLIC_KEY. */
    static boolean verified(String data, String signature) {
        if (PUBLIC_KEY.isEmpty() || data.isEmpty() || signature.isEmpty())
            return false;
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(data.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }
}
