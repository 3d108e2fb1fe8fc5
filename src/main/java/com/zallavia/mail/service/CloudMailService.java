package com.zallavia.mail.service;

import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.pcbd.domain.Cloud;

/**
 * Sends a cloud's notification mails through the SMTP server stored for that cloud.
 */
public interface CloudMailService {

	/** Sends the mail to its recipients; false when it could not be sent. */
	boolean sendMail(Cloud cloud, EmailProps email);
}
