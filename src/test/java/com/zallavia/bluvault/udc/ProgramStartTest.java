/*
 * Boots the full application through MongoTestSupport, then checks how many of the program's
 * handlers are mapped and that /ping/ answers over HTTP.
 */
package com.zallavia.bluvault.udc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/** The whole program starts with every handler mapped, and answers over HTTP. */
class ProgramStartTest extends MongoTestSupport {

	@Autowired
	private RequestMappingHandlerMapping requestMappingHandlerMapping;

	@Test
	void everyHandlerIsMapped() {
		// Counts only handler methods whose bean class name starts with com.zallavia., so handlers
		// the framework adds are not counted.
		long handlers = requestMappingHandlerMapping.getHandlerMethods().values().stream()
				.filter(method -> method.getBeanType().getName().startsWith("com.zallavia.")).count();
		// Adding or removing a mapped handler in the program changes this expected count.
		assertEquals(113, handlers);
	}

	@Test
	void pingAnswersAsItsHandlerSays() {
		// The status depends on the "key" header: reloadKey gives 200, and with no header the same
		// path gives 400.
		assertEquals(200, status(HttpMethod.GET, "/ping/", null, "key", "reloadKey"));
		assertEquals(400, status(HttpMethod.GET, "/ping/", null));
		// an unknown cloud
		assertEquals(400, status(HttpMethod.GET, "/nocloud/ping/", null));
	}
}
