package com.zallavia.bluvault.udc;

import java.net.InetSocketAddress;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoClientDatabaseFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import com.mongodb.client.MongoClient;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.domain.ApiGateWayProperties;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.SmtpCredentials;
import com.zallavia.unified.client.token.AzureTokenGenerator;
import com.zallavia.unified.client.token.CachedTokenGenerator;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import stubs.MongoServerLauncher;

/**
 * The program's own Spring context over an in-process mongo-java-server (Redis and its sentinel
 * are started by .ci/run), and what the tests on it share: a cloud's database, its stored gateway and
 * SMTP settings, and requests to the program over HTTP.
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

	@Autowired
	private MongoClient mongoClient;
	/** The main database. */
	@Autowired
	protected MongoTemplate mongoTemplate;
	@Autowired
	protected CloudDao cloudDao;
	@Autowired
	protected TestRestTemplate http;

	/** The database of one cloud, "cloud_<cloudId>", with the program's converter (as BaseDao.cloud opens it). */
	protected MongoTemplate cloudDb(int cloudId) {
		return new MongoTemplate(new SimpleMongoClientDatabaseFactory(mongoClient, "cloud_" + cloudId),
				mongoTemplate.getConverter());
	}

	/** A cloud of this id and name, not stored. */
	protected static Cloud newCloud(int cloudId, String cloudName) {
		Cloud cloud = new Cloud();
		cloud.setCloudId(cloudId);
		cloud.setCloudName(cloudName);
		return cloud;
	}

	/** Points the cloud's mail at the SMTP stand-in, sent from this address. */
	protected void smtp(int cloudId, String from) {
		SmtpCredentials smtp = new SmtpCredentials();
		smtp.setSmtpHost("127.0.0.1");
		smtp.setSmtpPort(StandIns.smtp().port());
		smtp.setSmtpAuth("false");
		smtp.setFromEmail(from);
		cloudDao.saveSmtpCredentials(cloudId, smtp);
	}

	/**
	 * Registers the client at the tenant of the identity stand-in and stores the cloud's gateway settings: the
	 * gateway stand-in, reached with that client's token for the scope.
	 */
	protected void gatewaySettings(int cloudId, String tenant, String clientId, String secret, String scope) {
		StandIns.identity().addClient("microsoft", tenant, clientId, secret);
		MongoTemplate db = cloudDb(cloudId);
		db.insert(new Document("clientId", clientId).append("clientSecret", secret).append("scope", scope)
				.append("tenantId", tenant).append("gateWayUrl", StandIns.gateway().url()),
				db.getCollectionName(ApiGateWayProperties.class));
	}

	/** The gateway token as the handlers get it for the stored gateway settings. */
	protected static String gatewayToken(ApiGateWayProperties gateway) {
		return new CachedTokenGenerator(new AzureTokenGenerator()).getToken(gateway.getClientId(), gateway.getClientSecret(),
				gateway.getScope(), gateway.getTenantId());
	}

	/** A JSON request to the program, with the body (or none) and the headers, given as name, value, ... */
	protected ResponseEntity<String> request(HttpMethod method, String path, String body, String... headerPairs) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		for (int i = 0; i < headerPairs.length; i += 2) {
			headers.set(headerPairs[i], headerPairs[i + 1]);
		}
		return http.exchange(path, method, new HttpEntity<>(body, headers), String.class);
	}

	/** The status the program answers the request with. */
	protected int status(HttpMethod method, String path, String body, String... headerPairs) {
		return request(method, path, body, headerPairs).getStatusCode().value();
	}
}
