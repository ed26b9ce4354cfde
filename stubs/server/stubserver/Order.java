// Stand-in for the game's own backend server: a payment order as the stand-in keeps it in memory.
package stubserver;

import java.util.Map;

/** An order made by POST /v1/orders/ and verified by POST /v1/orders/{orderNum}. */
public final class Order {
    private final String orderNum;
    private final Map<String, String> fields;
    private volatile Map<String, String> verification;

    Order(String orderNum, Map<String, String> fields) {
        this.orderNum = orderNum;
        this.fields = Map.copyOf(fields);
    }

    public String getOrderNum() { return orderNum; }
    /** A field of the creating request (productId, cpOrderNum, payMoney, roleId, ...), "" when absent. */
    public String get(String field) { return fields.getOrDefault(field, ""); }
    public String getProductId() { return get("productId"); }
    public String getCpOrderNum() { return get("cpOrderNum"); }
    public boolean isVerified() { return verification != null; }
    /** A field of the first verifying request (payToken, payResult, signature, ...), "" when not verified. */
    public String getVerified(String field) {
        Map<String, String> v = verification;
        return v == null ? "" : v.getOrDefault(field, "");
    }

    void verify(Map<String, String> request) {
        if (verification == null) {
            verification = Map.copyOf(request);
        }
    }
}
