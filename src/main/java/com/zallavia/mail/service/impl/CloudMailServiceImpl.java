/*
 * Turns a cloud's notification request into one plain-text SMTP mail. sendMail checks its inputs,
 * loads the cloud's stored SMTP settings through CloudDao and collects the recipients, then builds
 * the session from properties, the subject from the action and the body from the action plus the
 * filled-in details. A failed precondition (no cloud or mail, no SMTP host, no usable recipient)
 * or any MessagingException while building or sending ends in false, not an exception, so callers
 * learn the outcome only from the flag and the log. For unknown actions body cuts its summary out
 * of subject, so the subject layout is shared by both.
 */
package com.zallavia.mail.service.impl;

import com.zallavia.mail.service.CloudMailService;
import com.zallavia.paracloud.element.EmailProps;
import com.zallavia.paracloud.element.EmailRecipent;
import com.zallavia.pcbd.dao.CloudDao;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.SmtpCredentials;

import jakarta.annotation.Resource;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Builds a plain-text mail from the action of the EmailProps (a summary line for the known actions,
 * then the details the caller filled in) and sends it over SMTP with the cloud's stored SmtpCredentials:
 * host and port, STARTTLS when the server offers it (TLS from the start on port 465), and the stored
 * user name and password when smtpAuth is "true". The sender is fromEmail, else the SMTP user name.
 */
@Service
public class CloudMailServiceImpl implements CloudMailService {

	private static final Logger logger = LogManager.getLogger(CloudMailServiceImpl.class);

	/**
	 * The implicit-TLS port: properties turns on mail.smtp.ssl.enable only for this port and
	 * STARTTLS for every other one, so a TLS-only server on a different port is not reached with
	 * TLS from the start.
	 */
	private static final int SMTPS_PORT = 465;
	/**
	 * Connect, read and write timeout in milliseconds, given as text because it goes into the
	 * session Properties; it bounds each wait on the server to 30 seconds.
	 */
	private static final String TIMEOUT_MILLIS = "30000";

	/**
	 * Injected by the container; sendMail reads the cloud's SMTP settings through it each time it
	 * gets past the null check.
	 */
	@Resource
	private CloudDao cloudDao;

	@Override
	public boolean sendMail(Cloud cloud, EmailProps email) {
		if (cloud == null || email == null) {
			return false;
		}
		SmtpCredentials smtp = cloudDao.getSmtpCredentials(cloud.getCloudId());
		// A missing record or a blank host stops here, before any recipient work, and is logged as
		// an error because the cloud cannot send any mail.
		if (smtp == null || !StringUtils.hasText(smtp.getSmtpHost())) {
			logger.error("no SMTP server stored for cloud " + cloud.getCloudName() + ", mail " + email.getAction()
					+ " not sent");
			return false;
		}
		List<InternetAddress> recipients = recipients(email);
		// An empty list means no address survived the null, blank and syntax checks in recipients;
		// this case is logged only at debug level.
		if (recipients.isEmpty()) {
			logger.debug("mail " + email.getAction() + " has no recipient");
			return false;
		}
		// The sender falls back to the SMTP user name; when both are blank no From header is set
		// (see the check below).
		String from = StringUtils.hasText(smtp.getFromEmail()) ? smtp.getFromEmail() : smtp.getSmtpUserName();
		// parseBoolean is true only for "true" in any case, so null, blank or "yes" all mean an
		// unauthenticated send.
		boolean auth = Boolean.parseBoolean(smtp.getSmtpAuth());
		try {
			// getInstance builds a new session for each mail rather than the shared default one,
			// so one cloud's host and port never carry over to another's mail.
			Session session = Session.getInstance(properties(smtp, auth));
			MimeMessage message = new MimeMessage(session);
			if (StringUtils.hasText(from)) {
				message.setFrom(new InternetAddress(from.trim()));
			}
			message.setRecipients(Message.RecipientType.TO, recipients.toArray(new InternetAddress[0]));
			// Subject and body carry an explicit UTF-8 charset so non-ASCII cloud and user names
			// are encoded correctly.
			message.setSubject(subject(cloud, email), "UTF-8");
			message.setText(body(cloud, email), "UTF-8");
			message.saveChanges();
			// With auth the stored user name and password are handed to Transport.send; otherwise
			// the plain send uses no login, which matches mail.smtp.auth being false in the
			// session.
			if (auth) {
				Transport.send(message, smtp.getSmtpUserName(), smtp.getSmtpPassword());
			} else {
				Transport.send(message);
			}
			logger.debug("mail " + email.getAction() + " sent to " + recipients.size() + " recipients");
			return true;
		} catch (MessagingException e) {
			logger.error("mail " + email.getAction() + " for cloud " + cloud.getCloudName() + " not sent: "
					+ e.getMessage());
			logger.trace("mail failure", e);
			return false;
		}
	}

	private static Properties properties(SmtpCredentials smtp, boolean auth) {
		// A port of 0 or less counts as unset and becomes 25; e.g. a stored 587 stays 587 and gets
		// STARTTLS, while 465 gets TLS from the start.
		int port = smtp.getSmtpPort() > 0 ? smtp.getSmtpPort() : 25;
		Properties properties = new Properties();
		// sendMail has already checked that the host has text, so trim never sees null here.
		properties.put("mail.smtp.host", smtp.getSmtpHost().trim());
		properties.put("mail.smtp.port", String.valueOf(port));
		properties.put("mail.smtp.auth", String.valueOf(auth));
		properties.put("mail.smtp.connectiontimeout", TIMEOUT_MILLIS);
		properties.put("mail.smtp.timeout", TIMEOUT_MILLIS);
		properties.put("mail.smtp.writetimeout", TIMEOUT_MILLIS);
		if (port == SMTPS_PORT) {
			properties.put("mail.smtp.ssl.enable", "true");
		} else {
			// On every other port the connection starts plain and is upgraded with STARTTLS when
			// the server offers it; this flag alone does not demand it.
			properties.put("mail.smtp.starttls.enable", "true");
		}
		return properties;
	}

	private static List<InternetAddress> recipients(EmailProps email) {
		Set<String> addresses = new LinkedHashSet<>();
		if (email.getRecipents() != null) {
			for (EmailRecipent recipent : email.getRecipents()) {
				if (recipent != null && StringUtils.hasText(recipent.getEmail())) {
					addresses.add(recipent.getEmail().trim().toLowerCase());
				}
			}
		}
		List<InternetAddress> recipients = new ArrayList<>();
		for (String address : addresses) {
			try {
				// The strict parse (second argument true) rejects bad syntax; each bad address is
				// skipped on its own, so one typo does not stop the mail to the others.
				recipients.add(new InternetAddress(address, true));
			} catch (MessagingException e) {
				logger.debug("skipping invalid address " + address);
			}
		}
		return recipients;
	}

	private static String cloudName(Cloud cloud, EmailProps email) {
		// The name set on the mail wins over the cloud record's name; subject and body both use
		// this.
		return StringUtils.hasText(email.getCloudName()) ? email.getCloudName() : cloud.getCloudName();
	}

	private static String subject(Cloud cloud, EmailProps email) {
		String action = email.getAction() == null ? "" : email.getAction().trim();
		String title;
		// Known actions match after trim and lowercase, e.g. " Device-Blocked " gives "Device
		// blocked".
		switch (action.toLowerCase()) {
		case "user-limit-reached":
			title = "User limit reached";
			break;
		case "device-limit-reached":
			title = "Device limit reached";
			break;
		case "site-limit-reached":
			title = "Site limit reached";
			break;
		case "device-blocked":
			title = "Device blocked";
			break;
		case "blocked-site":
			title = "Site blocked";
			break;
		case "device-deleted":
			title = "Device deleted";
			break;
		case "site-deleted":
			title = "Site deleted";
			break;
		case "decoupled-device":
			title = "Device decoupled";
			break;
		case "create-site":
			title = "Site created";
			break;
		case "restore-initiated":
			title = "Restore started";
			break;
		default:
			// An unknown action becomes its own title, e.g. "backup-failed" gives "Backup failed";
			// a blank one gives "Notification".
			title = action.isEmpty() ? "Notification" : StringUtils.capitalize(action.replace('-', ' '));
		}
		// The prefix "[" + name + "] " is cloudName.length() + 3 characters long, which body
		// relies on to cut the title back out.
		return "[" + cloudName(cloud, email) + "] " + title;
	}

	private static String body(Cloud cloud, EmailProps email) {
		String action = email.getAction() == null ? "" : email.getAction().trim().toLowerCase();
		String cloudName = cloudName(cloud, email);
		StringBuilder body = new StringBuilder();
		switch (action) {
		case "user-limit-reached":
			// The fallback texts keep the sentence readable when a field is blank, e.g. no support
			// description gives "The user limit of cloud ...".
			body.append("The ").append(text(email.getSupportDescription(), "user")).append(" limit of cloud ")
					.append(cloudName).append(" has been reached; ").append(text(email.getUserName(), "a user"))
					.append(" could not be added.");
			break;
		case "device-limit-reached":
			body.append(text(email.getActionBy(), "A user")).append(" has reached the limit of ")
					.append(email.getNoOfDevices()).append(" devices; device ").append(text(email.getDeviceName(), ""))
					.append(" could not be registered.");
			break;
		case "site-limit-reached":
			body.append("The SharePoint site limit of cloud ").append(cloudName).append(" has been reached.");
			break;
		case "restore-initiated":
			body.append(text(email.getActionBy(), "A user")).append(" started a restore of the data of ")
					.append(text(email.getActionOn(), "a user")).append(" to device ")
					.append(text(email.getDeviceName(), "")).append('.');
			break;
		default:
			// The other actions reuse the subject title, e.g. "[acme] Device blocked" minus its
			// first 7 characters gives "Device blocked in cloud acme.".
			body.append(subject(cloud, email).substring(cloudName.length() + 3)).append(" in cloud ").append(cloudName)
					.append('.');
		}
		// A blank line separates the summary from the detail block; detail adds a "Label: value"
		// line only for values with text.
		body.append("\n\n");
		detail(body, "Cloud", cloudName);
		detail(body, "Action by", email.getActionBy());
		detail(body, "Action on", email.getActionOn());
		detail(body, "User", email.getUserName());
		detail(body, "Device", email.getDeviceName());
		detail(body, "File or folder", email.getFileName());
		detail(body, "Files restored", email.getNoOfFilesRestored());
		detail(body, "Restore size", email.getRestoreSize());
		detail(body, "Restore status", email.getRestoreStatus());
		detail(body, "Started", email.getBatchStartTime());
		detail(body, "Ended", email.getBatchEndTime());
		detail(body, "Date", email.getStartDate());
		detail(body, "Details", email.getBodyData());
		return body.toString();
	}

	private static String text(String value, String otherwise) {
		// Whitespace-only text falls back as well as null, since hasText needs at least one
		// non-whitespace character.
		return StringUtils.hasText(value) ? value : otherwise;
	}

	private static void detail(StringBuilder body, String label, String value) {
		if (StringUtils.hasText(value)) {
			body.append(label).append(": ").append(value).append('\n');
		}
	}
}
