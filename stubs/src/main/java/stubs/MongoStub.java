package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for the MongoDB server: mongo-java-server with its in-memory backend, on the host and
 * port of spring.data.mongodb.uri (127.0.0.1:27017). Nothing is kept after it stops.
 */
public class MongoStub {
    public static MongoServer start(int port) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        return server;
    }
}
