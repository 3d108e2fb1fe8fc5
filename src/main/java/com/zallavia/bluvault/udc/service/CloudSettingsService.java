/*
 * Declares cloud registration and configuration. A cloud is registered from cloud and host machine
 * data, with a separate Amazon path, then saved or created. The interface also covers its
 * credentials, SMTP settings, cloud properties, RW sample file counts and Paddle details.
 */
package com.zallavia.bluvault.udc.service;

import com.zallavia.paracloud.element.CloudAndHostMachineDataElement;
import com.zallavia.paracloud.element.CloudCredentialElement;
import com.zallavia.paracloud.element.CloudPropertyElement;
import com.zallavia.paracloud.element.RwSampleFileElement;
import com.zallavia.paracloud.element.SmtpElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.CloudCredentials;
import com.zallavia.pcbd.domain.PaddleDetails;

import java.io.IOException;
import java.util.List;

public interface CloudSettingsService {
	
	Cloud registerCloud(CloudAndHostMachineDataElement cloudAndHostMachineDataElement) throws IOException;
	
	Cloud registerCloudWithAmazon(CloudAndHostMachineDataElement cloudAndHostMachineDataElement) throws IOException;
	
	void saveCloudToDatabase(Cloud cloud);
	
	void createNewCloud(Cloud cloud);
	
	/**
	 * Unlike createCloudCredentials and editCloudCredentials, this variant also takes the cloud
	 * name.
	 */
	boolean saveCloudCredentials(String cloudName, int cloudId, CloudCredentials cloudCredentials);
	
	List<CloudCredentialElement> getAllCloudCredentials(int cloudId);

	/**
	 * Credentials are removed by identity within the given cloud and return whether it worked.
	 */
	boolean deleteCloudCredentials(String cloudName, int cloudId, String identity);
	
	void saveSmtpCredentials(int cloudId, SmtpElement smtpElement, String userName);

	/**
	 * Returns a String rather than the boolean the credential save methods return.
	 */
	String saveCloudProperties(int cloudId, CloudPropertyElement cloudPropertyElement);
	
	CloudPropertyElement getCloudPropertyElement(int cloudId);
	
	SmtpElement getSmtpElement(int cloudId);

	boolean createCloudCredentials(int cloudId, CloudCredentials cloudCredentials);
	
	boolean editCloudCredentials(int cloudId, CloudCredentials cloudCredentials);
	
	List<RwSampleFileElement> getRWSampleFilesCount(int cloudId);

	/**
	 * Removes one RW sample file count entry, chosen by id, within the cloud.
	 */
	void removeRWSampleFilesCount(int cloudId, String id);
	
	public PaddleDetails getPaddleDetails();
}
