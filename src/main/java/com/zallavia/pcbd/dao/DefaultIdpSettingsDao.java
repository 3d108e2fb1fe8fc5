package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;

import java.util.List;

import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

import com.zallavia.pcbd.domain.IdpResponseDTO;

/**
 * The identity providers offered to every cloud, by login mode and consent type, kept in the main
 * database.
 */
@Repository("defaultIdpSettingsDao")
public class DefaultIdpSettingsDao extends BaseDao {

	private static final String COLLECTION = "defaultIdpSettings";

	private static final String LOGIN_MODE = "loginMode";
	private static final String CONSENT_TYPE = "consentType";

	/** The providers of the given login modes and consent types; an empty or null list does not filter. */
	public List<IdpResponseDTO> getIdps(List<String> loginModes, List<String> consentTypes) {
		Query query = new Query();
		if (loginModes != null && !loginModes.isEmpty()) {
			query.addCriteria(where(LOGIN_MODE).in(loginModes));
		}
		if (consentTypes != null && !consentTypes.isEmpty()) {
			query.addCriteria(where(CONSENT_TYPE).in(consentTypes));
		}
		return main().find(query, IdpResponseDTO.class, COLLECTION);
	}
}
