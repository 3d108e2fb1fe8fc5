package com.zallavia.paracloud.util;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Addresses of the machine this server runs on.
 */
public final class ParacloudUtils {

	private static final Logger logger = LogManager.getLogger(ParacloudUtils.class);

	/** Service that answers with the caller's public address; the system property cloud.public-ip-url overrides it. */
	private static final String DEFAULT_PUBLIC_IP_URL = "https://checkip.amazonaws.com";

	private ParacloudUtils() {
	}

	/** The first IPv4 address of an active, non-loopback interface; null when there is none. */
	public static String getLocalIP() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!networkInterface.isUp() || networkInterface.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			logger.error("Could not list the network interfaces: " + e.getMessage());
		}
		return null;
	}

	/** The public address reported by the lookup service; null when it cannot be reached. */
	public static String getPublicIP() {
		String url = System.getProperty("cloud.public-ip-url", DEFAULT_PUBLIC_IP_URL);
		try {
			HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
			HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).GET()
					.build();
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() == 200 && response.body() != null && !response.body().isBlank()) {
				return response.body().trim();
			}
			logger.debug("public address lookup answered " + response.statusCode());
		} catch (IOException e) {
			logger.error("Could not look up the public address: " + e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			logger.error("Public address lookup interrupted");
		}
		return null;
	}
}
