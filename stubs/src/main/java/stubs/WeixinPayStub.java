package stubs;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the weixinpay service (port 18111), WeChat Pay. It is billing, so it never pays:
 * every refund and every transfer is refused (FAILED) with a message naming what was asked.
 */
public class WeixinPayStub {
    public static Map<String, SiblingStub.Route> routes() {
        Map<String, SiblingStub.Route> routes = new HashMap<>();
        routes.put("/weixinOrder/refund", (data, req) -> {
            throw new SiblingStub.Refused("unpaid: WeChat Pay stand-in makes no refund (order " + data.getString("order_id")
                    + ", refund " + data.getString("out_refund_no") + ", fee " + data.get("refund_fee") + ")");
        });
        routes.put("/weixinOrder/transfer", (data, req) -> {
            throw new SiblingStub.Refused("unpaid: WeChat Pay stand-in makes no transfer (order " + data.getString("order_id")
                    + ", open_id " + data.getString("open_id") + ", amount " + data.get("pay_amount") + ")");
        });
        return routes;
    }
}
