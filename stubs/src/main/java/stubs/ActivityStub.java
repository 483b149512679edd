package stubs;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the activity service (port 18108): the routes that the program calls.
 */
public class ActivityStub {
    public static Map<String, SiblingStub.Route> routes() {
        Map<String, SiblingStub.Route> routes = new HashMap<>();
        return routes;
    }
}
