/*
 * Inserts one file revision for cloud 9630 and reads it back as the latest revision of its image.
 * It then builds search index rows from that revision twice, once to add and once to delete, and
 * writes both through AlertHistoryService. The check reads the searchIndex collection for this
 * cloud id and expects the add row before the delete row. The add row must copy the cloud name,
 * the file name, the size as text and the image id.
 */
package com.zallavia.bluvault.udc.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.List;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

import com.zallavia.bluvault.udc.MongoTestSupport;
import com.zallavia.bluvault.udc.service.AlertHistoryService;
import com.zallavia.pcbd.dao.FileRevisionDao;
import com.zallavia.pcbd.domain.FileRevision;

/** A stored file revision becomes a search index row, added as ACTIVE and later marked DELETED. */
class SearchIndexHelperTest extends MongoTestSupport {

	private static final int CLOUD_ID = 9630;
	private static final String CLOUD = "search-index-9630";

	@Autowired
	private FileRevisionDao fileRevisionDao;

	@Autowired
	private AlertHistoryService alertHistoryService;

	@Test
	void aFileIsQueuedForIndexingThenForRemoval() {
		ObjectId imageId = new ObjectId();
		MongoTemplate cloud = cloudDb(CLOUD_ID);
		// The revision goes into the cloud's own database, in the collection mapped to
		// FileRevision, with the image fields nested under consolidatedImage and the size stored
		// as a long.
		cloud.insert(new Document("consolidatedImage", new Document("_id", imageId).append("devicePath", "/docs")
				.append("fileName", "plan.xlsx").append("modifiedTime", "1700000000000").append("folder", false)
				.append("miniCloud", false)).append("size", 1024L).append("userName", "indexer").append("fSPath", "/store/1"),
				cloud.getCollectionName(FileRevision.class));
		// getLatestRevision finds the revision by image id, so the inserted document is the one
		// that feeds both index calls.
		List<FileRevision> revisions = List.of(fileRevisionDao.getLatestRevision(CLOUD_ID, CLOUD, imageId));

		// as BaseController.addSearchIndexToTable does for a cloud with content search on
		alertHistoryService.addFilesToTable(SearchIndexHelper.addorUpdateIndex(CLOUD_ID, CLOUD, revisions), CLOUD);
		alertHistoryService.addFilesToTable(SearchIndexHelper.deleteIndexByListOfFile(CLOUD_ID, CLOUD, revisions), CLOUD);

		// Search rows are read from mongoTemplate's database, not from the per-cloud database that
		// holds the revision; the assertions expect the add row first.
		List<Document> rows = mongoTemplate.find(query(where("cloudId").is(CLOUD_ID)), Document.class, "searchIndex");
		assertEquals(List.of("ACTIVE", "DELETED"), rows.stream().map(row -> row.get("status")).toList());
		assertEquals(List.of(true, false), rows.stream().map(row -> row.get("present")).toList());
		Document added = rows.get(0);
		assertEquals(CLOUD, added.get("cloudName"));
		assertEquals("plan.xlsx", added.get("fileName"));
		// The revision's size of 1024L comes back as the string "1024" on the index row.
		assertEquals("1024", added.get("size"));
		assertEquals(imageId, added.get("consolidatedImageId"));
	}
}
