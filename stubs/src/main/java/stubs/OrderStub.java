package stubs;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the order service (port 18106): the routes that the program calls.
 */
public class OrderStub {
    public static Map<String, SiblingStub.Route> routes() {
        Map<String, SiblingStub.Route> routes = new HashMap<>();
        return routes;
    }
}
