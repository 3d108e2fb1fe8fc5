package com.zallavia.paracloud.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.zallavia.paracloud.element.CloudRegistrationElement;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads the XML documents of the registration service into elements. The element's fields are
 * filled directly, so an element needs no setters; unknown XML elements are ignored.
 */
public final class JaxBSerializerHelper {

	private static final Logger logger = LogManager.getLogger(JaxBSerializerHelper.class);

	private static final XmlMapper XML_MAPPER = createMapper();

	private JaxBSerializerHelper() {
	}

	/** The cloud registration in the XML text; null when the text is null or not such a document. */
	public static CloudRegistrationElement unmarshallCloudRegistrationElement(String xml) {
		if (xml == null) {
			return null;
		}
		try {
			return XML_MAPPER.readValue(xml, CloudRegistrationElement.class);
		} catch (IOException e) {
			logger.error("Could not read the cloud registration: " + e.getMessage());
			return null;
		}
	}

	private static XmlMapper createMapper() {
		XmlMapper mapper = new XmlMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
		return mapper;
	}
}
