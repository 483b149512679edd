package stubs;

/**
 * Starts every stand-in of stubs/ in one process; each listens on its own local port.
 */
public class Stubs {
    public static void main(String[] args) throws Exception {
        MongoStub.start(Integer.getInteger("mongo.port", 27017));
    }
}
