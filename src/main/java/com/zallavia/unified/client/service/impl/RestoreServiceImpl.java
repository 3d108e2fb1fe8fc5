/*
 * Makes the gateway's restore and download calls, one HTTP exchange per method, and returns the
 * answers as received. Every method builds its address with url and its headers with headers, so
 * base-URL trimming, content type, accepted types and the bearer token match across all four
 * calls. Nothing here catches errors: RestTemplate's default handler throws on 4xx and 5xx
 * answers, and those exceptions reach the caller unchanged. Both list methods turn a missing body
 * into an empty, modifiable list.
 */
package com.zallavia.unified.client.service.impl;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallavia.unified.client.element.DriveFolderRequestDTO;
import com.zallavia.unified.client.element.DriveFolderResponseDTO;
import com.zallavia.unified.client.element.RestoreEventDto;
import com.zallavia.unified.client.element.SignedUrlDTO;
import com.zallavia.unified.client.service.RestoreService;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Calls the gateway at baseUrl with the bearer token, JSON bodies written from the DTOs' fields:
 * POST /restore (answer: restore batch id), GET /restore/eml/{id} (answer: signed URL),
 * GET /restore/pst/{cloudName}/{userName} (answer: signed URLs), POST /restore/folders (answer:
 * folders).
 */
@Service
public class RestoreServiceImpl implements RestoreService {

	/**
	 * Configured as in BackupServiceImpl: request DTOs serialize from their fields without nulls.
	 * Unknown answer properties are ignored, though both answer DTOs already capture every
	 * property through their any-setters.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
			.setSerializationInclusion(JsonInclude.Include.NON_NULL)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * The String converter comes first, so String.class answers such as the batch id and the
	 * signed URL come back as raw UTF-8 text instead of being parsed as JSON. The Jackson
	 * converter handles the DTO bodies and arrays.
	 */
	private final RestTemplate restTemplate = new RestTemplate(List.of(
			new StringHttpMessageConverter(StandardCharsets.UTF_8), new MappingJackson2HttpMessageConverter(MAPPER)));

	@Override
	public ResponseEntity<String> initiateRestore(String token, RestoreEventDto restoreEvent, String baseUrl) {
		// The whole ResponseEntity is returned, status and headers included, so callers read the
		// batch id from its body.
		return restTemplate.exchange(url(baseUrl, "/restore"), HttpMethod.POST,
				new HttpEntity<>(restoreEvent, headers(token)), String.class);
	}

	@Override
	public ResponseEntity<String> downloadEml(String token, String id, String baseUrl) {
		// The id is expanded into the template and then encoded, so a space in it is sent as %20
		// instead of breaking the request line.
		URI url = UriComponentsBuilder.fromUriString(url(baseUrl, "/restore/eml/{id}")).buildAndExpand(id).encode()
				.toUri();
		return restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers(token)), String.class);
	}

	@Override
	public List<SignedUrlDTO> downloadPst(String token, String userName, String baseUrl, String cloudName) {
		// Arguments fill the placeholders in order, cloudName then userName. For example,
		// cloudName c1 and userName 'a b' give /restore/pst/c1/a%20b.
		URI url = UriComponentsBuilder.fromUriString(url(baseUrl, "/restore/pst/{cloudName}/{userName}"))
				.buildAndExpand(cloudName, userName).encode().toUri();
		SignedUrlDTO[] urls = restTemplate
				.exchange(url, HttpMethod.GET, new HttpEntity<>(headers(token)), SignedUrlDTO[].class).getBody();
		// A null body, as from an empty answer, becomes an empty list. The array view is copied
		// into an ArrayList so callers can add or remove entries.
		return urls == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(urls));
	}

	@Override
	public List<DriveFolderResponseDTO> getMailFolders(String token, DriveFolderRequestDTO request, String baseUrl) {
		// The answer is read as a JSON array; each element is captured whole by
		// DriveFolderResponseDTO's any-setter.
		DriveFolderResponseDTO[] folders = restTemplate.exchange(url(baseUrl, "/restore/folders"), HttpMethod.POST,
				new HttpEntity<>(request, headers(token)), DriveFolderResponseDTO[].class).getBody();
		// The same null-to-empty rule and modifiable copy as in downloadPst.
		return folders == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(folders));
	}

	private static HttpHeaders headers(String token) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		// Accepting both JSON and plain text lets the text answers of initiateRestore and
		// downloadEml match a converter, as well as the JSON arrays of the list calls.
		headers.setAccept(List.of(MediaType.APPLICATION_JSON, MediaType.TEXT_PLAIN));
		// Adds an Authorization header of the form 'Bearer ' followed by the token.
		headers.setBearerAuth(token);
		return headers;
	}

	/**
	 * Used by every method: ' base/ ' plus '/restore' gives 'base/restore', and a null base gives
	 * only the path.
	 */
	private static String url(String baseUrl, String path) {
		return (baseUrl == null ? "" : baseUrl.trim().replaceAll("/+$", "")) + path;
	}
}
