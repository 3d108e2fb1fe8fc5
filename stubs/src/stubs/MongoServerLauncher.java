/*
 * Stand-in for MongoDB, for the start only: serves mongo-java-server (an in-memory server that speaks
 * the MongoDB wire protocol) on 127.0.0.1:27017, or on the host and port given as arguments.
 * Its data lives in memory and is gone when it stops. Run by start.sh.
 */
package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.MongoVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.List;

public class MongoServerLauncher {

	/** The MongoDB driver of the program (5.x) needs wire version 8 (MongoDB 4.2) or newer. */
	public static final MongoVersion MONGO_4_2 = new MongoVersion() {
		public List<Integer> getVersionArray() {
			return List.of(4, 2, 0);
		}

		public int getWireVersion() {
			return 8;
		}
	};

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 27017;
		MongoServer server = new MongoServer(new MemoryBackend().version(MONGO_4_2));
		server.bind(host, port);
		System.out.println("mongo-java-server listening on " + host + ":" + port);
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
		Thread.currentThread().join();
	}
}
