package stubs;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the team service (port 18101): the routes that the program calls.
 */
public class TeamStub {
    public static Map<String, SiblingStub.Route> routes() {
        Map<String, SiblingStub.Route> routes = new HashMap<>();
        return routes;
    }
}
