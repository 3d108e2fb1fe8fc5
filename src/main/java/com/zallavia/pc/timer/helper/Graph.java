/*
 * Builds Microsoft Graph clients that authenticate as an application, using a tenant ID, client ID
 * and client secret read from PCHelperConstant. One shared Graph instance is handed out by
 * getInstance. Each getGraphClient call creates a new credential and client instead of reusing an
 * earlier one.
 */
package com.zallavia.pc.timer.helper;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.microsoft.graph.requests.GraphServiceClient;
import com.zallavia.paracloud.constant.PCHelperConstant;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Graph {

	private static Logger logger = LogManager.getLogger(Graph.class);

	private static volatile Graph singleInst;

	private Graph() {
	}

	/**
	 * Synchronized, so concurrent first calls cannot create two instances, though every later call
	 * still takes the lock.
	 */
	public static synchronized Graph getInstance() {
		if (singleInst == null)
			singleInst = new Graph();
		return singleInst;
	}

	public GraphServiceClient<Request> getGraphClient() {

		String authorityHost = "https://login.microsoftonline.com";

		logger.debug(PCHelperConstant.getMSTenantId() + "...helper constant ...." + PCHelperConstant.getMSClientId());

		ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
				.clientId(PCHelperConstant.getMSClientId())
				.clientSecret(PCHelperConstant.getMSClientSecret())
				.tenantId(PCHelperConstant.getMSTenantId())
				.authorityHost(authorityHost).
				build();

		final List<String> scopes = new ArrayList<String>();
		// The ".default" scope asks for whatever application permissions are granted to the app
		// registration, which is the form client-credential flows expect.
		scopes.add("https://graph.microsoft.com/.default");

		final TokenCredentialAuthProvider tokenCredAuthProvider = new TokenCredentialAuthProvider(scopes,
				clientSecretCredential);

		final GraphServiceClient<Request> graphClient = GraphServiceClient.builder()
				.authenticationProvider(tokenCredAuthProvider).buildClient();

		return graphClient;
	}

}
