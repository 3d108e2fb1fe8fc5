package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.ReplaceOptions;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.PortalProperties;
import com.zallavia.pcbd.domain.RwSampleFileInfo;

/**
 * The portal properties of a cloud (one record), its portal branding items and its ransomware sample
 * files, kept in the cloud's own database.
 */
@Repository("portalPropertiesDao")
public class PortalPropertiesDao extends BaseDao {

	private static final String ID = "_id";

	public PortalProperties getPortalProperties(int cloudId) {
		return cloud(cloudId).findOne(new Query(), PortalProperties.class);
	}

	/** Stores the portal properties in place of the ones stored before. */
	public void savePortalProperties(int cloudId, PortalProperties portalProperties) {
		cloud(cloudId).replace(new Query(), portalProperties, ReplaceOptions.replaceOptions().upsert());
	}

	/** The portal branding items of the cloud, in the order they were stored. */
	public List<PortalBrandingItem> getBrandingItems(int cloudId) {
		return cloud(cloudId).find(new Query().with(Sort.by(Sort.Direction.ASC, ID)), PortalBrandingItem.class);
	}

	/** The ransomware sample files, oldest first. */
	public List<RwSampleFileInfo> getRWSampleFilesCount(int cloudId) {
		return cloud(cloudId).find(new Query().with(Sort.by(Sort.Direction.ASC, ID)), RwSampleFileInfo.class);
	}

	/** Removes the sample file with this id (a hex ObjectId; any other value removes nothing). */
	public void removeRWSampleFilesCount(int cloudId, String id) {
		if (id == null || !ObjectId.isValid(id)) {
			return;
		}
		cloud(cloudId).remove(query(where(ID).is(new ObjectId(id))), RwSampleFileInfo.class);
	}
}
