package stubs;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the coupon service (port 18105): the routes that the program calls.
 */
public class CouponStub {
    public static Map<String, SiblingStub.Route> routes() {
        Map<String, SiblingStub.Route> routes = new HashMap<>();
        return routes;
    }
}
