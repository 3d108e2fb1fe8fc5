package com.zallavia.unified.client.service;

import com.zallavia.unified.client.element.DriveFolderRequestDTO;
import com.zallavia.unified.client.element.DriveFolderResponseDTO;
import com.zallavia.unified.client.element.RestoreEventDto;
import com.zallavia.unified.client.element.SignedUrlDTO;

import java.util.List;

import org.springframework.http.ResponseEntity;

/**
 * Restores and downloads run by the API gateway. A refusal of the gateway comes back as the
 * HttpStatusCodeException of its status (HttpClientErrorException.NotFound for 404, ...).
 */
public interface RestoreService {

	/** Starts the restore; the answer's body is the id of the restore batch. */
	ResponseEntity<String> initiateRestore(String token, RestoreEventDto restoreEvent, String baseUrl);

	/** The signed download URL of the EML export with this id. */
	ResponseEntity<String> downloadEml(String token, String id, String baseUrl);

	/** The signed download URLs of the user's PST exports. */
	List<SignedUrlDTO> downloadPst(String token, String userName, String baseUrl, String cloudName);

	/** The mail folders the request names. */
	List<DriveFolderResponseDTO> getMailFolders(String token, DriveFolderRequestDTO request, String baseUrl);
}
