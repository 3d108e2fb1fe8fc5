/*
 * Stand-in for MongoDB, for the start only: serves mongo-java-server (an in-memory server that speaks
 * the MongoDB wire protocol) on 127.0.0.1:27017, or on the host and port given as arguments.
 * Its data lives in memory and is gone when it stops. Run by start.sh.
 */
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoServerLauncher {

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 27017;
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind(host, port);
		System.out.println("mongo-java-server listening on " + host + ":" + port);
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
		Thread.currentThread().join();
	}
}
