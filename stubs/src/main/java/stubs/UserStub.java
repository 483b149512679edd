package stubs;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the user service (port 18103): the routes that the program calls.
 */
public class UserStub {
    public static Map<String, SiblingStub.Route> routes() {
        Map<String, SiblingStub.Route> routes = new HashMap<>();
        return routes;
    }
}
