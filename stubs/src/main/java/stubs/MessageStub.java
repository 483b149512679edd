package stubs;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the message service (port 18107): the routes that the program calls.
 */
public class MessageStub {
    public static Map<String, SiblingStub.Route> routes() {
        Map<String, SiblingStub.Route> routes = new HashMap<>();
        return routes;
    }
}
