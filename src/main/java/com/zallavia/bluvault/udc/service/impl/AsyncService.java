/*
 * Runs SharePoint site creation and Microsoft Graph user setup for a cloud, and emails the cloud's
 * admins when a site or user limit is reached. Both entry points first check the tenant consent
 * status. When assets are not yet configured and auto-migration is on, they mark the tenant as
 * device- and assets-configured before doing the main work through UserManagementService.
 * createUserSiteAsync runs on the taskExecutor pool and reports only through logs, while
 * createGraphUserAsync runs on the caller's thread and returns a status code. GraphUserDiffUtil
 * builds the audit text that records which Graph settings changed.
 */
package com.zallavia.bluvault.udc.service.impl;

import com.zallavia.bluvault.udc.service.UserManagementService;
import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.paracloud.element.GraphUserElement;
import com.zallavia.paracloud.element.SiteElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.MSGraphUserProperties;
import com.zallavia.pcbd.domain.SharePointProperties;
import com.zallavia.pcbd.domain.TenantConsentStatus;
import com.zallavia.pcbd.domain.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class AsyncService {
	private static Logger logger = LogManager.getLogger(AsyncService.class);
	private static final String EXCEPTION = " Exception  :";
	@Autowired
	private  CloudMailService cloudMailService;
	@Autowired
	private final UserManagementService managementService;
	
	public AsyncService(UserManagementService managementService) {
	    this.managementService = managementService;
	}

	/**
	 * Runs on the taskExecutor pool, so the caller gets no result and any exception is only logged
	 * here. The consent update happens before the site is created, so it stays in place even when
	 * creation then fails.
	 */
	@Async("taskExecutor")
    public void createUserSiteAsync(Cloud cloud,  SiteElement siteElement, String userName, String cloudName, String requesterUser) {
        try {
        	SharePointProperties sharePointProperties =   managementService.getSharePointProperties(cloud.getCloudId());
        	int cloudId = cloud.getCloudId();
        	TenantConsentStatus result = managementService.findTenantConsentStatus(cloudId);
    		if(result != null &&  result.isAssetsConfigured()== false) {
    			if(sharePointProperties != null && sharePointProperties.isAutoMigrationEnabled()) {
    				managementService.updateTenantStatusDeviceConfigured(cloudId);
    				managementService.updateTenantConsentStatusForAssetsConfigured(cloud, null);
    			
    			}
    			}
            logger.debug("Starting site creation for: " + siteElement.getPolicyName());
            int code = managementService.createUserSite(cloud, siteElement, userName);
            logger.debug("Site creation response code: " + code);
            // A 1536 from createUserSite is the only code that triggers the site-limit email to
            // admins; any other value is logged as success.
            if (code == 1536) {
            	sendEmailSP(cloud, "site-limit-reached", "" , "", cloudName);
                logger.error("Site limit reached for cloud: " + cloudName);
            } else {
                logger.info("Site successfully created: " + siteElement.getPolicyName());
            }
        } catch (Exception e) {
            logger.error("Exception during async site creation", e);
        }
    }
	
	/**
	 * Sends one mail to every admin of the cloud. If loading the admins fails, the error is only
	 * logged and the mail still goes out to whatever recipients were collected, possibly none.
	 * siteName goes into the mail's user-name field and userName into actionBy; both call sites
	 * pass empty strings for these.
	 */
	private void sendEmailSP(Cloud cloud,String action, String siteName, String userName, String cloudName) {
		EmailProps email = new EmailProps();
		email.setCloudName(cloud.getCloudName());
		List<EmailRecipent> emailRecipents = new ArrayList<EmailRecipent>();
		email.setAction(action);
		EmailRecipent emailRecipent = new EmailRecipent();
		try {
			List<User> allAdmins = managementService.getAllAdmins(cloud.getCloudId(), "");
			for (User adminUser : allAdmins) {
				emailRecipent = new EmailRecipent();
				emailRecipent.setUserName(adminUser.getUserName());
				emailRecipent.setEmail(adminUser.getEmailId());
				emailRecipents.add(emailRecipent);
				logger.debug("...admin...." + adminUser.getUserName());
			}
		} catch (Exception e) {
			logger.trace(EXCEPTION + e);
			logger.error(EXCEPTION + e.getMessage());
		}
		logger.debug("Toatal email recipents count...:" + emailRecipents.size());
		email.setActionBy(userName);
		email.setRecipents(emailRecipents);
		email.setUserName(siteName);
		email.setToUser(true);
		email.setToAdmins(true);
		// Overwrites the cloud name taken from the Cloud object, so the mail carries the cloudName
		// argument.
		email.setCloudName(cloudName);
		cloudMailService.sendMail(cloud, email);
	}
	
    public int createGraphUserAsync(Cloud cloud,  GraphUserElement graphUserElement, String userName, String cloudName, String policyType, String productType) {
     int code=0;
	try {
            logger.debug("Starting graph user creation for: " + graphUserElement.getDefaultExchangePolicyName() + "......." + graphUserElement.getDefaultOdbPolicyName());
           
            int cloudId = cloud.getCloudId();
            
            boolean exchangeProd = false;
            boolean odbProd = false;
            
            MSGraphUserProperties graphUserProperties = managementService.getMSGraphUserProperties(cloudId);
            
            // The audit text compares the stored properties with the incoming element. A statistic
            // is saved only when at least one tracked field differs.
            String changedFields = GraphUserDiffUtil.findDiff(graphUserElement, graphUserProperties);
            if(!StringUtils.isEmpty(changedFields)) {
            managementService.saveStatisticToDatabase(cloud.getCloudId(), cloudName,changedFields + " ", userName,  "", "Portal", System.currentTimeMillis(), PCActionTypes.CLOUD_UPDATE.getActionTypeValue());
            }
            
            
            TenantConsentStatus result = managementService.findTenantConsentStatus(cloudId);
        	if(result != null &&  result.isAssetsConfigured()== false) {
        		if(graphUserElement.isExAutoMigrationEnabled() || graphUserElement.isOdbAutoMigrationEnabled()) {
        			managementService.updateTenantStatusDeviceConfigured(cloudId);
                    managementService.updateTenantConsentStatusForAssetsConfigured(cloud, null);
        		}
        	}
            
            
            
            // The incoming settings are saved before the allowance check, so they are kept even
            // when this call returns 1535.
            managementService.saveMSGraphUserProperties(cloudId, graphUserElement);
            if("Exchange".equalsIgnoreCase(productType)) {
            	exchangeProd = true;
            }
            if("ODB".equalsIgnoreCase(productType)) {
            	odbProd = true;
            }
            if(exchangeProd) {
            	code = managementService.validateExchangeUserRestrictions(cloudId, cloud);
            }
            
            if(odbProd) {
            	code = managementService.validateODBUserRestrictions(cloudId, cloud);
            }
            
            long countOfPresentUsers =0;
            long noOfUsersAllowed =0;
            // Any productType other than Exchange, including ODB and unrecognised values, is
            // counted against the OneDrive user allowance.
            if(exchangeProd) {
            	countOfPresentUsers = managementService.countOfPresentExchangeUsers(cloud.getCloudId(), true);
            	noOfUsersAllowed = cloud.getNoOfExchangeUsersAllowed();
            }else {
            	countOfPresentUsers = managementService.countOfPresentOnedriveUsers(cloud.getCloudId(), true);
            	noOfUsersAllowed = cloud.getNoOfOneDriveUsersAllowed();
            }
            logger.debug(countOfPresentUsers+"...trying to-countOfPresentUsers usersla ... "+noOfUsersAllowed);
            logger.debug(productType+"...trying to- validate usersla ... "+code);
            // A cloud whose isUnlimited equals 1 skips the allowance check. Otherwise, for
            // example, 50 present users against 50 allowed returns 1535 at once, without creating
            // the user or emailing admins.
            boolean userCheckRelaxed = cloud.getIsUnlimited() == 1 ? true : false;
            if(!userCheckRelaxed) {
            if(countOfPresentUsers>=noOfUsersAllowed) {
            	code = 1535;
            	logger.debug(productType+"...limit reached... "+code);
            	return code;
            }
            }else {
            	code = 1500;
            }
            code = managementService.createGraphUser(cloudId, graphUserElement, userName,productType);
    		
            logger.debug(userName + "...graph user response code: " + code);
            
            // Only a 1535 returned by createGraphUser itself reaches this check. The admin email
            // goes out when the default ODB policy name starts with ODB_ or the default Exchange
            // policy name starts with EX_.
            if (graphUserElement.getDefaultOdbPolicyName().startsWith("ODB_") && code == 1535) {
            	sendEmailSP(cloud, "site-limit-reached", "" , "", cloudName);
                logger.error("Site limit reached for cloud: " + cloudName);
            }else if(graphUserElement.getDefaultExchangePolicyName().startsWith("EX_") && code == 1535){
            	sendEmailSP(cloud, "site-limit-reached", "" , "", cloudName);
                 logger.error("Site limit reached for cloud: " + cloudName);
             }else {
                logger.info("Site successfully created: " + graphUserElement.getDefaultExchangePolicyName() + "......." +  graphUserElement.getDefaultOdbPolicyName());
            }
        } catch (Exception e) {
            logger.error("Exception during async user creation", e);
        }
	return code;
    }
	
	public class GraphUserDiffUtil {
	    
	    /**
	     * incomingElement is the request and storedProperties holds the stored properties, so each
	     * change reads stored => incoming. Example: stored
	     * ODB auto-migration false and incoming true give (ODB Auto Migration Enabled values
	     * "false" => "true"). Entries come from a HashMap, so their order is not fixed. When
	     * nothing changed, the result is an empty string.
	     */
	    public static String findDiff(GraphUserElement incomingElement, MSGraphUserProperties storedProperties) {
	    	StringBuilder fieldChangesResponse = new StringBuilder();
	    	 Map<String, String> fieldChanges = new HashMap<>();

	        compareField("Default ODB Policy", storedProperties.getDefaultOdbPolicyName(), incomingElement.getDefaultOdbPolicyName(), fieldChanges);
	        compareField("Default Exchange Policy", storedProperties.getDefaultExchangePolicyName(), incomingElement.getDefaultExchangePolicyName(), fieldChanges);
	        compareField("ODB Auto Migration Enabled", storedProperties.isOdbAutoMigrationEnabled(), incomingElement.isOdbAutoMigrationEnabled(), fieldChanges);
	        compareField("Exchange Auto Migration Enabled", storedProperties.isExAutoMigrationEnabled(), incomingElement.isExAutoMigrationEnabled(), fieldChanges);

	        for (Map.Entry<String, String> entry : fieldChanges.entrySet()) {
	        	fieldChangesResponse.append(" (").append(entry.getKey()).append(" values ").append(entry.getValue()).append("), ");
	            
	        }
	        
	        // drop the trailing ", "
	        if (fieldChangesResponse.length() > 0) {
	        	fieldChangesResponse.delete(fieldChangesResponse.length() - 2, fieldChangesResponse.length());
	        }
	        
	        return fieldChangesResponse.toString();
	    }

	    /**
	     * Adds an entry only when the two flags differ.
	     */
	    private static void compareField(String fieldName, boolean oldValue, boolean newValue, Map<String, String> fieldChanges) {
	        if (oldValue != newValue) {
	            fieldChanges.put(fieldName, "\"" + oldValue + "\"" + " => " + "\"" + newValue + "\"");
	        }
	    }

	    /**
	     * Two nulls count as equal. A null on one side only counts as a change and appears as null
	     * in the text.
	     */
	    private static void compareField(String fieldName, String oldValue, String newValue, Map<String, String> fieldChanges) {
	        if ((oldValue == null && newValue != null) || (oldValue != null && !oldValue.equals(newValue))) {
	        	 fieldChanges.put(fieldName, "\"" + oldValue + "\"" + " => " + "\"" + newValue + "\"");
	        }
	    }

	}

}
