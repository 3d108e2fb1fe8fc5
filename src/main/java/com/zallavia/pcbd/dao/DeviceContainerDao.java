package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Repository;

import com.zallavia.paracloud.element.DeviceContainerElement;
import com.zallavia.pcbd.domain.DeviceContainer;
import com.zallavia.pcbd.domain.Group;

/**
 * The database containers (backed-up databases) of a cloud's devices, each with its backup policy
 * and group, kept in the cloud's own database. A container name is unique on its device.
 */
@Repository("deviceContainerDao")
public class DeviceContainerDao extends BaseDao {

	private static final String ID = "_id";
	private static final String DEVICE_UUID = "deviceUUID";
	private static final String CONTAINER_NAME = "containerName";
	private static final String GROUP_NAME = "group.groupName";

	/** Saves a new container or the edited one. */
	public void registerDeviceContainer(DeviceContainer deviceContainer, int cloudId) {
		cloud(cloudId).save(deviceContainer);
	}

	public DeviceContainer getDeviceContainerByID(int cloudId, ObjectId id) {
		return cloud(cloudId).findById(id, DeviceContainer.class);
	}

	public List<DeviceContainer> getAllDeviceContainers(String deviceUUID, int cloudId) {
		return cloud(cloudId).find(query(where(DEVICE_UUID).is(deviceUUID)).with(byName()), DeviceContainer.class);
	}

	/** The device's containers of the group (none without a group). */
	public List<DeviceContainer> getAllDeviceContainersByGroup(int cloudId, String deviceUUID, Group group) {
		if (group == null) {
			return Collections.emptyList();
		}
		return cloud(cloudId).find(query(where(DEVICE_UUID).is(deviceUUID).and(GROUP_NAME).is(group.getGroupName()))
				.with(byName()), DeviceContainer.class);
	}

	/** All containers of the group (none without a group). */
	public List<DeviceContainer> getAllDeviceContainersForGroup(int cloudId, Group group) {
		if (group == null) {
			return Collections.emptyList();
		}
		return cloud(cloudId).find(query(where(GROUP_NAME).is(group.getGroupName())).with(byName()),
				DeviceContainer.class);
	}

	/** True when no other container of the device has the element's name (ignoring case). */
	public boolean isContainerUnique(int cloudId, DeviceContainerElement deviceContainerElement) {
		Criteria criteria = sameName(deviceContainerElement);
		if (StringUtils.isNotEmpty(deviceContainerElement.getId()) && ObjectId.isValid(deviceContainerElement.getId())) {
			criteria.and(ID).ne(new ObjectId(deviceContainerElement.getId()));
		}
		return !cloud(cloudId).exists(query(criteria), DeviceContainer.class);
	}

	/** Removes the container with the element's id, or without an id the device's container of that name. */
	public void deleteContainer(int cloudId, DeviceContainerElement deviceContainerElement) {
		Criteria criteria = StringUtils.isNotEmpty(deviceContainerElement.getId())
				&& ObjectId.isValid(deviceContainerElement.getId())
						? where(ID).is(new ObjectId(deviceContainerElement.getId()))
						: sameName(deviceContainerElement);
		cloud(cloudId).remove(query(criteria), DeviceContainer.class);
	}

	private static Criteria sameName(DeviceContainerElement deviceContainerElement) {
		String containerName = StringUtils.defaultString(deviceContainerElement.getContainerName());
		return where(DEVICE_UUID).is(deviceContainerElement.getDeviceUUID()).and(CONTAINER_NAME)
				.regex(exactIgnoreCase(containerName));
	}

	private static Sort byName() {
		return Sort.by(Sort.Direction.ASC, CONTAINER_NAME);
	}
}
