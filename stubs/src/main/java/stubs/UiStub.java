package stubs;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ui service (port 18109): the routes that the program calls.
 */
public class UiStub {
    public static Map<String, SiblingStub.Route> routes() {
        Map<String, SiblingStub.Route> routes = new HashMap<>();
        return routes;
    }
}
