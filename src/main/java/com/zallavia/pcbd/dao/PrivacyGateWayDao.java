package com.zallavia.pcbd.dao;

import java.util.List;

import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.PrivacyGateway;

/**
 * The privacy gateways of a cloud, kept in the cloud's own database.
 */
@Repository("privacyGateWayDao")
public class PrivacyGateWayDao extends BaseDao {

	private static final String GATEWAY_NAME = "gatewayName";

	public List<PrivacyGateway> getAllGateways(int cloudId) {
		return cloud(cloudId).find(new Query().with(Sort.by(Sort.Direction.ASC, GATEWAY_NAME)), PrivacyGateway.class);
	}
}
