package com.zallavia.helper.response;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the JSON bodies that the controllers answer with: a response code, optionally the paging
 * metadata of a list, and the data itself. The bodies are maps, written out by the JSON message
 * converter.
 */
public abstract class ResponseHandler {

	private static final String RESPONSE_CODE = "responseCode";
	private static final String METADATA = "metadata";
	private static final String DATA = "data";
	private static final String PAGE_NUMBER = "pageNumber";

	/** A body holding only the response code, e.g. {"responseCode":1209}. */
	public Object toJSON(int responseCode) {
		Map<String, Object> body = new LinkedHashMap<>();
		body.put(RESPONSE_CODE, responseCode);
		return body;
	}

	/** A body holding the response code and the data. */
	public Object toJSON(int responseCode, Object data) {
		Map<String, Object> body = new LinkedHashMap<>();
		body.put(RESPONSE_CODE, responseCode);
		body.put(DATA, data);
		return body;
	}

	/** A body holding the response code, the paging metadata and the data. */
	public Object toJSON(int responseCode, Object metadata, Object data) {
		Map<String, Object> body = new LinkedHashMap<>();
		body.put(RESPONSE_CODE, responseCode);
		body.put(METADATA, metadata);
		body.put(DATA, data);
		return body;
	}

	/**
	 * Paging metadata of one page of a list: page number and size, total records and pages, and
	 * links to this, the previous and the next page, made from the request path and its
	 * parameters with pageNumber replaced.
	 */
	public Map<String, Object> getMetadataElement(int recordsPerPage, int pageNumber, long totalRecords,
			String requestUri, Map<String, String[]> parameters) {
		long totalPages;
		if (recordsPerPage > 0) {
			totalPages = (totalRecords + recordsPerPage - 1) / recordsPerPage;
		} else {
			totalPages = totalRecords > 0 ? 1 : 0;
		}

		Map<String, Object> metadata = new LinkedHashMap<>();
		metadata.put(PAGE_NUMBER, pageNumber);
		metadata.put("pageSize", recordsPerPage);
		metadata.put("totalRecords", totalRecords);
		metadata.put("totalPages", totalPages);

		Map<String, String> links = new LinkedHashMap<>();
		links.put("self", pageLink(requestUri, parameters, pageNumber));
		if (pageNumber > 1) {
			links.put("previous", pageLink(requestUri, parameters, pageNumber - 1));
		}
		if (pageNumber < totalPages) {
			links.put("next", pageLink(requestUri, parameters, pageNumber + 1));
		}
		metadata.put("links", links);
		return metadata;
	}

	private String pageLink(String requestUri, Map<String, String[]> parameters, int pageNumber) {
		StringBuilder link = new StringBuilder(requestUri == null ? "" : requestUri);
		char separator = '?';
		if (parameters != null) {
			for (Map.Entry<String, String[]> parameter : parameters.entrySet()) {
				if (PAGE_NUMBER.equals(parameter.getKey()) || parameter.getValue() == null) {
					continue;
				}
				for (String value : parameter.getValue()) {
					link.append(separator).append(encode(parameter.getKey())).append('=').append(encode(value));
					separator = '&';
				}
			}
		}
		link.append(separator).append(PAGE_NUMBER).append('=').append(pageNumber);
		return link.toString();
	}

	private static String encode(String text) {
		return URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8);
	}
}
