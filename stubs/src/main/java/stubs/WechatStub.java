package stubs;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the wechat service (port 18104): the routes that the program calls.
 */
public class WechatStub {
    public static Map<String, SiblingStub.Route> routes() {
        Map<String, SiblingStub.Route> routes = new HashMap<>();
        return routes;
    }
}
