package com.zallavia.bluvault.udc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/** The whole program starts with every handler mapped, and answers over HTTP. */
class ProgramStartTest extends MongoTestSupport {

	@Autowired
	private RequestMappingHandlerMapping requestMappingHandlerMapping;

	@Autowired
	private TestRestTemplate http;

	@Test
	void everyHandlerIsMapped() {
		long handlers = requestMappingHandlerMapping.getHandlerMethods().values().stream()
				.filter(method -> method.getBeanType().getName().startsWith("com.zallavia.")).count();
		assertEquals(113, handlers);
	}

	@Test
	void pingAnswersAsItsHandlerSays() {
		HttpHeaders headers = new HttpHeaders();
		headers.set("key", "reloadKey");
		assertEquals(200, http.exchange("/ping/", HttpMethod.GET, new HttpEntity<>(headers), String.class)
				.getStatusCode().value());
		assertEquals(400, http.getForEntity("/ping/", String.class).getStatusCode().value());
		// an unknown cloud
		assertEquals(400, http.getForEntity("/nocloud/ping/", String.class).getStatusCode().value());
	}
}
