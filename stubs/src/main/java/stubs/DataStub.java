package stubs;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the data service (port 18102): the routes that the program calls.
 */
public class DataStub {
    public static Map<String, SiblingStub.Route> routes() {
        Map<String, SiblingStub.Route> routes = new HashMap<>();
        return routes;
    }
}
