package com.zallavia.pcbd.dao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoClientDatabaseFactory;

import com.mongodb.client.MongoClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Common base of the MongoDB DAOs: clouds and global records live in the main database
 * (spring.data.mongodb.database), each cloud's own data in a database of its own, "cloud_<cloudId>".
 */
public abstract class BaseDao {

	private final Map<Integer, MongoTemplate> cloudTemplates = new ConcurrentHashMap<>();

	@Autowired
	protected MongoTemplate mongoTemplate;

	@Autowired
	private MongoClient mongoClient;

	/** The main database. */
	protected MongoTemplate main() {
		return mongoTemplate;
	}

	/** The database of one cloud. */
	protected MongoTemplate cloud(int cloudId) {
		return cloudTemplates.computeIfAbsent(cloudId, id -> new MongoTemplate(
				new SimpleMongoClientDatabaseFactory(mongoClient, "cloud_" + id), mongoTemplate.getConverter()));
	}
}
