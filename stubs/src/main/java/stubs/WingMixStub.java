package stubs;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the wingmix service (port 18110): the routes that the program calls.
 */
public class WingMixStub {
    public static Map<String, SiblingStub.Route> routes() {
        Map<String, SiblingStub.Route> routes = new HashMap<>();
        return routes;
    }
}
