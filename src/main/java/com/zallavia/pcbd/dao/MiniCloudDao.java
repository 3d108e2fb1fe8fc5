package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

import com.zallavia.paracloud.element.MiniCloudElement;
import com.zallavia.pcbd.domain.MiniCloud;
import com.zallavia.pcbd.domain.MiniCloudGroupMapping;
import com.zallavia.pcbd.domain.UserCloudAccessControl;

/**
 * The mini clouds (shared sync folders) of a cloud, kept in the cloud's own database, with the
 * removal of their user and group mappings.
 */
@Repository("miniCloudDao")
public class MiniCloudDao extends BaseDao {

	private static final Logger logger = LogManager.getLogger(MiniCloudDao.class);

	/** Collection of the cloud's database that receives the synced file images of mini clouds. */
	static final String SYNC_BACKUP_IMAGE_COLLECTION = "syncBackUpImage";

	private static final String MINI_CLOUD_NAME = "miniCloudName";
	private static final String OWNER = "owner";
	private static final String ALLOW_UPLOAD = "allowUpload";
	private static final String MINI_CLOUD_FK = "miniCloudFK";
	private static final String MAPPED_MINI_CLOUD_ID = "miniCloud.id";

	public MiniCloud getMiniCloudByName(int cloudId, String cloudName, String miniCloudName) {
		return cloud(cloudId).findOne(query(where(MINI_CLOUD_NAME).is(miniCloudName)), MiniCloud.class);
	}

	public List<MiniCloud> getMiniCloudByName(int cloudId, String miniCloudName) {
		return cloud(cloudId).find(query(where(MINI_CLOUD_NAME).is(miniCloudName)), MiniCloud.class);
	}

	public MiniCloud getMiniCloudByID(int cloudId, String cloudName, ObjectId miniCloudId) {
		if (miniCloudId == null) {
			return null;
		}
		return cloud(cloudId).findById(miniCloudId, MiniCloud.class);
	}

	public List<MiniCloud> getAllMiniCloud(int cloudId, String cloudName) {
		return cloud(cloudId).find(new Query().with(byName()), MiniCloud.class);
	}

	/** The mini clouds that still take uploads. */
	public List<MiniCloud> getAllActiveMiniCloudsForSync(int cloudId) {
		return cloud(cloudId).find(query(where(ALLOW_UPLOAD).is(true)).with(byName()), MiniCloud.class);
	}

	/** The mini clouds the user owns. */
	public List<MiniCloud> getAllMiniCloudForUser(int cloudId, String userName) {
		return cloud(cloudId).find(query(where(OWNER).is(userName)).with(byName()), MiniCloud.class);
	}

	/** The collection of the cloud's database that a new mini cloud syncs its files into. */
	public String findDestinationCollection(int cloudId) {
		return SYNC_BACKUP_IMAGE_COLLECTION;
	}

	/** Saves the mini cloud and returns it with its id. */
	public MiniCloud saveMiniCloud(int cloudId, String cloudName, MiniCloud miniCloud) {
		return cloud(cloudId).save(miniCloud);
	}

	/** Copies the element's settings onto the stored mini cloud of the same name. */
	public void updateMiniCloud(int cloudId, MiniCloudElement miniCloudElement) {
		MongoTemplate template = cloud(cloudId);
		MiniCloud miniCloud = template.findOne(query(where(MINI_CLOUD_NAME).is(miniCloudElement.getMiniCloudName())),
				MiniCloud.class);
		if (miniCloud == null) {
			logger.debug("no mini cloud named " + miniCloudElement.getMiniCloudName());
			return;
		}
		BeanUtils.copyProperties(miniCloudElement, miniCloud, "id");
		template.save(miniCloud);
	}

	public void updateMiniCloudforQuota(int cloudId, String miniCloudName, boolean allowUpload) {
		cloud(cloudId).updateFirst(query(where(MINI_CLOUD_NAME).is(miniCloudName)), new Update().set(ALLOW_UPLOAD,
				allowUpload), MiniCloud.class);
	}

	public void updateOwnershipForMC(int cloudId, String userName, String miniCloudName) {
		cloud(cloudId).updateFirst(query(where(MINI_CLOUD_NAME).is(miniCloudName)), new Update().set(OWNER, userName),
				MiniCloud.class);
	}

	/** Removes every user's access to the mini cloud. */
	public void deleteUserCloudAccessControlMappingForUser(int cloudId, MiniCloud miniCloud) {
		cloud(cloudId).remove(query(where(MINI_CLOUD_FK).is(miniCloud.getId())), UserCloudAccessControl.class);
	}

	/** Removes every group's access to the mini cloud. */
	public void deleteGroupMappingForMC(int cloudId, MiniCloud miniCloud) {
		cloud(cloudId).remove(query(where(MAPPED_MINI_CLOUD_ID).is(miniCloud.getId())), MiniCloudGroupMapping.class);
	}

	private static Sort byName() {
		return Sort.by(Sort.Direction.ASC, MINI_CLOUD_NAME);
	}
}
