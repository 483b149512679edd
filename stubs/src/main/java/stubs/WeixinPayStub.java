package stubs;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the weixinpay service (port 18111): the routes that the program calls.
 */
public class WeixinPayStub {
    public static Map<String, SiblingStub.Route> routes() {
        Map<String, SiblingStub.Route> routes = new HashMap<>();
        return routes;
    }
}
