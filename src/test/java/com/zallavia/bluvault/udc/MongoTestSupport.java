package com.zallavia.bluvault.udc;

import java.net.InetSocketAddress;
import java.util.List;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.MongoVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * The program's own Spring context over an in-process mongo-java-server (Redis and its sentinel
 * are started by .ci/run).
 */
@SpringBootTest
public abstract class MongoTestSupport {

	/** The driver (5.x) needs wire version 8 (MongoDB 4.2) or newer. */
	private static final MongoVersion MONGO_4_2 = new MongoVersion() {
		public List<Integer> getVersionArray() {
			return List.of(4, 2, 0);
		}

		public int getWireVersion() {
			return 8;
		}
	};

	private static final MongoServer MONGO = new MongoServer(new MemoryBackend().version(MONGO_4_2));
	private static final InetSocketAddress ADDRESS = MONGO.bind();

	@DynamicPropertySource
	static void mongo(DynamicPropertyRegistry registry) {
		registry.add("spring.data.mongodb.uri",
				() -> "mongodb://" + ADDRESS.getHostString() + ":" + ADDRESS.getPort() + "/udc");
	}
}
