/*
 * One mini cloud as a MongoDB document keyed by ObjectId, with a name, an owner string, an upload
 * flag and the name of a sync destination collection. All of these are set and read through plain
 * accessors that accept any value.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A mini cloud (shared space) of a cloud, with its owner.
 */
@Document
public class MiniCloud {
	/**
	 * Null on a new object; Spring Data MongoDB assigns an ObjectId when the object is first
	 * saved, unless a caller sets one before.
	 */
	@Id
	private ObjectId id;
	private String miniCloudName;
	private String owner;
	private boolean allowUpload;
	private String syncDestinationCollection;

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public String getMiniCloudName() {
		return miniCloudName;
	}

	public void setMiniCloudName(String miniCloudName) {
		this.miniCloudName = miniCloudName;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public boolean isAllowUpload() {
		return allowUpload;
	}

	public void setAllowUpload(boolean allowUpload) {
		this.allowUpload = allowUpload;
	}

	public String getSyncDestinationCollection() {
		return syncDestinationCollection;
	}

	public void setSyncDestinationCollection(String syncDestinationCollection) {
		this.syncDestinationCollection = syncDestinationCollection;
	}
}
