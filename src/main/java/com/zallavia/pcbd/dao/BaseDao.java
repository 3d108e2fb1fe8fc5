package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoClientDatabaseFactory;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import com.mongodb.client.MongoClient;
import com.zallavia.pcbd.domain.CloudProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Common base of the MongoDB DAOs: clouds and global records live in the main database
 * (spring.data.mongodb.database), each cloud's own data in a database of its own, "cloud_<cloudId>".
 * It also holds the query pieces the DAOs share.
 */
public abstract class BaseDao {

	private static final int DEFAULT_PAGE_SIZE = 10;

	private static final String DELETED = "deleted";

	/** The field in which the converter stores the type of a document. */
	private static final String TYPE_HINT = "_class";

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

	/** Rows per page: the cloud's reportRows property, else 10. */
	protected int pageSize(int cloudId) {
		CloudProperties properties = main().findOne(query(where("cloudId").is(cloudId)), CloudProperties.class);
		if (properties != null && properties.getReportRows() > 0) {
			return properties.getReportRows();
		}
		return DEFAULT_PAGE_SIZE;
	}

	/** The query cut to one page (pages counted from 0, pageSize rows each); unchanged when pageNumber is negative. */
	protected Query page(Query query, int cloudId, int pageNumber) {
		if (pageNumber >= 0) {
			int size = pageSize(cloudId);
			query.skip((long) pageNumber * size).limit(size);
		}
		return query;
	}

	/** A pattern matching the whole of the value, taken literally, ignoring case. */
	protected static Pattern exactIgnoreCase(String value) {
		return Pattern.compile("^" + Pattern.quote(value) + "$", Pattern.CASE_INSENSITIVE);
	}

	/** The field equals the value, ignoring case. */
	protected static Criteria ignoreCase(String field, String value) {
		return where(field).regex(exactIgnoreCase(value));
	}

	/** The field equals any of the values (trimmed; nulls skipped), ignoring case; null when there is none. */
	protected static Criteria anyIgnoreCase(String field, List<String> values) {
		List<Criteria> any = new ArrayList<>();
		if (values != null) {
			for (String value : values) {
				if (value != null) {
					any.add(ignoreCase(field, value.trim()));
				}
			}
		}
		return any.isEmpty() ? null : new Criteria().orOperator(any);
	}

	/** The deleted flag is not set. */
	protected static Criteria notDeleted() {
		return where(DELETED).ne(true);
	}

	/** field == true, or, for false, anything but true (a missing flag counts as false). */
	protected static Criteria flag(String field, boolean value) {
		return value ? where(field).is(true) : where(field).ne(true);
	}

	/** The ObjectIds of the ids (hex strings); nulls and malformed ids are skipped. */
	protected static List<ObjectId> toObjectIds(List<String> ids) {
		List<ObjectId> objectIds = new ArrayList<>();
		if (ids != null) {
			for (String id : ids) {
				if (id != null && ObjectId.isValid(id)) {
					objectIds.add(new ObjectId(id));
				}
			}
		}
		return objectIds;
	}

	/** The object as it is stored, without the type hint. */
	protected static Document toDocument(MongoTemplate template, Object object) {
		Document document = new Document();
		template.getConverter().write(object, document);
		document.remove(TYPE_HINT);
		return document;
	}
}
