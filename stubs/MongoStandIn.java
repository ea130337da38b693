// Stand-in for a MongoDB server: the served package mongo-java-server with its memory backend,
// listening on localhost at the port given as the first argument. Started by stubs/start.
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {
    public static void main(String[] args) throws Exception {
        new MongoServer(new MemoryBackend()).bind("localhost", Integer.parseInt(args[0]));
        Thread.currentThread().join();
    }
}
