package com.zallavia.bluvault.udc;

import java.net.InetSocketAddress;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import stubs.MongoServerLauncher;

/**
 * The program's own Spring context over an in-process mongo-java-server (Redis and its sentinel
 * are started by .ci/run).
 */
@SpringBootTest(classes = UdcApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class MongoTestSupport {

	private static final MongoServer MONGO = new MongoServer(new MemoryBackend().version(MongoServerLauncher.MONGO_4_2));
	private static final InetSocketAddress ADDRESS = MONGO.bind();

	@DynamicPropertySource
	static void mongo(DynamicPropertyRegistry registry) {
		registry.add("spring.data.mongodb.uri",
				() -> "mongodb://" + ADDRESS.getHostString() + ":" + ADDRESS.getPort() + "/udc");
	}
}
