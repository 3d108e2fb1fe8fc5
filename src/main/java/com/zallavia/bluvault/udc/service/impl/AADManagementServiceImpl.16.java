/*
 * Exchanges an OAuth authorization code for a user identity, and formats group-mapping settings
 * into text for change descriptions. The public code-exchange method posts the code to the token
 * endpoint, authenticating with HTTP Basic credentials built from the client id and secret. It
 * then passes the returned access token to a private helper, which reads the subject claim from
 * the JWT payload into an AADUserElement. A separate helper compares two settings objects' group
 * mappings by id and lists added, removed and edited groups. Failures are logged and never thrown,
 * so callers get null, an empty element or partial text instead.
 */
package com.zallavia.bluvault.udc.service.impl;

import com.zallavia.bluvault.udc.service.AADManagementService;
import com.zallavia.cloud.security.service.impl.UserValidateService;
import com.zallavia.paracloud.element.AADUserElement;
import com.zallavia.paracloud.element.GroupMapping;
import com.zallavia.pcbd.domain.IdentityProviderSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class AADManagementServiceImpl extends UserValidateService implements AADManagementService {
    private static Logger logger = LogManager.getLogger(AADManagementServiceImpl.class);

    /**
     * Replaces product type keywords with their display names.
     */
    private String replaceKeyword(String value) {
        // Null passes through unchanged. Replacements run in sequence on substrings, not whole
        // words, so "BOTH" becomes "All" and any value containing "SP" is rewritten wherever it
        // appears.
        if (value != null) {
            value = value.replace("SP", "Sharepoint Online").replace("MAIL", "Microsoft Exchange")
                    .replace("ODB", "Onedrive for Business").replace("BOTH", "All").replace("BACKUP", "BluValt");
        }
        return value;
    }

    /**
     * Builds a key of product type, policy name and group name for a group mapping.
     */
    private String generateKey(GroupMapping policy) {
        // Fields are joined with "|", so product "SP", policy "Gold" and group "Finance" give
        // "SP|Gold|Finance"; a null field appears as the text "null".
        return policy.getProductType() + "|" + policy.getPolicyName() + "|" + policy.getGroupName();
    }

    /**
     * Builds one line per changed group, matching old and new mappings by id; returns an empty
     * string when nothing differs.
     */
    private String findManyToManyAADGroupDifference(IdentityProviderSettings existingAADCredentials, IdentityProviderSettings newAADCredentials) {
        StringBuilder changes = new StringBuilder();
        try {
            List<GroupMapping> existingList = existingAADCredentials.getGroupMapping();
            List<GroupMapping> newList = newAADCredentials.getGroupMapping();

            // Collectors.toMap throws on a duplicate id; the catch below then returns the text
            // built so far, which is empty at this point.
            Map<String, GroupMapping> existingMap = existingList.stream()
                    .collect(Collectors.toMap(GroupMapping::getId, policy -> policy));
            Map<String, GroupMapping> newMap = newList.stream()
                    .collect(Collectors.toMap(GroupMapping::getId, policy -> policy));

            // Takes the union of ids so that groups present on only one side are still reported.
            Set<String> allKeys = new HashSet<>();
            allKeys.addAll(existingMap.keySet());
            allKeys.addAll(newMap.keySet());

            for (String key : allKeys) {
                GroupMapping oldPolicy = existingMap.get(key);
                GroupMapping newPolicy = newMap.get(key);
                List<String> modifications = new ArrayList<>();

                // An id only in the new list is an added group, shown with an empty old side for
                // each field.
                if (oldPolicy == null) {
                    changes.append(" for Group :")
                            .append("Group Name ({ ").append("").append(" => " + newPolicy.getGroupName() + "}), ")
                            .append("Product Type ({ ").append("").append(" =>  " + newPolicy.getProductType() + "}), ")
                            .append("Policy Name ({ ").append("").append(" => " + newPolicy.getPolicyName() + " })\n");
                } else if (newPolicy == null) {
                    // An id only in the old list is a removed group, shown with an empty new side
                    // for each field.
                    changes.append(" for Group :" + oldPolicy.getGroupName())
                            .append("Group Name ({ ").append(oldPolicy.getGroupName()).append(" => }), ")
                            .append("Product Type ({ ").append(oldPolicy.getProductType()).append(" =>  }), ")
                            .append("Policy Name ({ ").append(oldPolicy.getPolicyName()).append(" =>  })\n");
                } else {
                    // Objects.equals treats two nulls as equal, so a field that is null on both
                    // sides is not reported as changed.
                    if (!Objects.equals(oldPolicy.getGroupName(), newPolicy.getGroupName())) {
                        modifications.add("Group Name ({ " + oldPolicy.getGroupName() + " => " + newPolicy.getGroupName() + " })");
                    }
                    if (!Objects.equals(oldPolicy.getProductType(), newPolicy.getProductType())) {
                        modifications.add("Product Type ({ " + oldPolicy.getProductType() + " => " + newPolicy.getProductType() + " })");
                    }
                    if (!Objects.equals(oldPolicy.getPolicyName(), newPolicy.getPolicyName())) {
                        modifications.add("Policy Name ({ " + oldPolicy.getPolicyName() + " => " + newPolicy.getPolicyName() + " })");
                    }
                    // An id whose three fields all match adds no line to the result.
                    if (!modifications.isEmpty()) {
                        changes.append(" for Group " + oldPolicy.getGroupName() + ":").append(String.join(", ", modifications)).append("\n");
                    }
                }
            }
            return changes.toString();
        } catch (Exception e) {
            logger.debug("error..." + e);
            return changes.toString();
        }

    }

    /**
     * Retrieves an {@link AADUserElement} for Crashplan using an access token.
     *
     * @param accessToken The access token used to authenticate the user.
     * @return AADUserElement object containing the user's information.
     */
    private AADUserElement getAADUserElementByAccessTokenForCrashplan(String accessToken) {
        String[] parts;
        String payload;
        JSONObject payloadJson;
        String userId;
        AADUserElement aadUserElement = new AADUserElement();
        try {
            // A JWT has three dot-separated base64url parts (header, payload, signature); any
            // other count goes to the catch and yields an element with no fields set.
            parts = accessToken.split("\\.");
            if (parts.length != 3) {
                throw new IllegalArgumentException("Invalid JWT token");
            }

            // Only the middle part is decoded and read; the header and signature are not used
            // here.
            payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            // Parse the payload JSON to get the user ID
            payloadJson = new JSONObject(payload);
            // The "sub" claim supplies the user name, principal name and mail alike; if it is
            // missing, getString throws and those setters are skipped.
            userId = payloadJson.getString("sub");
            logger.debug(userId + "...userId from crashplan:" + userId);
            aadUserElement.setUserName(userId);
            aadUserElement.setUserPrincipalName(userId);
            aadUserElement.setMail(userId);
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Failed to decode access token: " + e.getMessage());
        }
        // Always returns a non-null element, even when decoding fails.
        return aadUserElement;
    }

    /**
     * Retrieves the AAD user for CrashPlan using the authorization code and Azure AD credentials.
     *
     * @param code           The authorization code received from the login process.
     * @param aadCredentials The Azure AD credentials, including client ID, secret key, and redirect URI.
     * @return AADUserElement object containing the user's information.
     */
    public AADUserElement getAADUserByCodeForCrashPlan(String code, IdentityProviderSettings aadCredentials) {
        // Stays null unless the token request returns 200 and its response contains an
        // access_token.
        AADUserElement aadUserElement = null;

        try {
            // The token endpoint is the configured redirect URI with "/api/v3/oauth/token"
            // appended, so a trailing slash in the setting produces a double slash.
            String loginUrl = aadCredentials.getEndpointRedirectURI() + "/api/v3/oauth/token";
            URL url = URI.create(loginUrl).toURL();
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Client credentials travel in the Basic header rather than in the form body.
            connection.setRequestProperty("Authorization", getBasicAuthHeader(aadCredentials));
            connection.setDoOutput(true);

            // The code is URL-encoded so characters such as "&" or "=" cannot split the form
            // fields; a null code is sent as the text "null".
            String postData = "grant_type=authorization_code&code="
                    + URLEncoder.encode(String.valueOf(code), StandardCharsets.UTF_8.name())
                    + "&nonce=67b704cc7bb57e09e49a6c6f";
            // The body must be written before getResponseCode, which sends the request and reads
            // the status.
            try (OutputStream os = connection.getOutputStream()) {
                byte[] input = postData.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }
            int responseCode = connection.getResponseCode();
            logger.debug(loginUrl + "..response code:" + responseCode);
            // Only status 200 is read as success; any other status reads the error stream and only
            // logs it.
            if (responseCode == 200) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        // Lines are trimmed and joined without separators, which is enough for
                        // parsing the JSON object.
                        response.append(responseLine.trim());
                    }
                    logger.debug("response received, length:" + response.length());
                    // A 200 response without an access_token throws here and is logged by the
                    // outer catch, leaving the result null.
                    String accessToken = new JSONObject(response.toString()).getString("access_token");
                    logger.debug("accessToken received");
                    aadUserElement = getAADUserElementByAccessTokenForCrashplan(accessToken);

                }
            } else {
                // getErrorStream can be null when the server sends no body; the resulting
                // exception is caught and logged below.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8))) {
                    StringBuilder errorResponse = new StringBuilder();
                    String errorLine;
                    while ((errorLine = br.readLine()) != null) {
                        errorResponse.append(errorLine.trim());
                    }
                    logger.error("Error: " + errorResponse.toString());
                }
            }
        } catch (Exception e) {
            logger.error("Error getting the access token from crashplan:", e);
            e.printStackTrace();
        }

        return aadUserElement;
    }

    /**
     * Generates a Basic Auth header string for the Azure AD credentials.
     *
     * @param aadCredentials The Azure AD credentials containing client ID and secret key.
     * @return The Basic Auth header string.
     */
    private String getBasicAuthHeader(IdentityProviderSettings aadCredentials) {
        // Produces "Basic " plus base64 of "clientId:secret" in UTF-8, the standard HTTP Basic
        // form.
        String auth = aadCredentials.getClientId() + ":" + aadCredentials.getSecretKey();
        return "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));
    }

}
