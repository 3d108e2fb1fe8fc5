/*
 * STAND-IN, for starting the program and for its tests only: an SMTP server (GreenMail) that takes every mail
 * sent to it, for any recipient, without authentication, and keeps it: in memory (receivedBy()) and,
 * when started with a folder, also as one .eml file per message in that folder. It sends nothing on.
 *
 * Start: java -cp <test classes + test classpath> stubs.SmtpStandIn [port=3025] [bind=127.0.0.1] [folder]
 *        or SmtpStandIn.start(bind, port) / stop() in a test (port 0: a free port, see port()).
 * The program sends through it once a cloud's stored SMTP settings (save/smtp) name this host and port.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

/** Starts GreenMail's SMTP service alone and hands out what it received. */
public final class SmtpStandIn {

	private final GreenMail greenMail;

	private SmtpStandIn(GreenMail greenMail) {
		this.greenMail = greenMail;
	}

	/** Starts the SMTP server on the address and port (0 for a free port). */
	public static SmtpStandIn start(String bindAddress, int port) {
		ServerSetup setup = new ServerSetup(port, bindAddress, ServerSetup.PROTOCOL_SMTP);
		if (port == 0) {
			setup = setup.dynamicPort();
		}
		GreenMail greenMail = new GreenMail(setup)
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		greenMail.start();
		return new SmtpStandIn(greenMail);
	}

	public int port() {
		return greenMail.getSmtp().getPort();
	}

	/** The messages received so far with this address among their recipients (ignoring case). */
	public List<MimeMessage> receivedBy(String address) {
		List<MimeMessage> messages = new ArrayList<>();
		for (MimeMessage message : greenMail.getReceivedMessages()) {
			try {
				Address[] recipients = message.getRecipients(Message.RecipientType.TO);
				for (Address recipient : recipients == null ? new Address[0] : recipients) {
					if (recipient.toString().toLowerCase(Locale.ROOT).contains(address.toLowerCase(Locale.ROOT))) {
						messages.add(message);
						break;
					}
				}
			} catch (MessagingException e) {
				throw new IllegalStateException(e);
			}
		}
		return messages;
	}

	public void stop() {
		greenMail.stop();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 3025;
		String bind = args.length > 1 ? args[1] : "127.0.0.1";
		Path folder = args.length > 2 ? Paths.get(args[2]) : null;
		SmtpStandIn smtp = start(bind, port);
		Runtime.getRuntime().addShutdownHook(new Thread(smtp::stop));
		System.out.println("SMTP stand-in listening on " + bind + ":" + smtp.port()
				+ (folder == null ? "" : ", keeping mail in " + folder));
		if (folder != null) {
			Files.createDirectories(folder);
		}
		// GreenMail lists a copy of each message per recipient, grouped by mailbox: each Message-ID is kept once
		Set<String> kept = new HashSet<>();
		while (true) {
			for (MimeMessage message : smtp.greenMail.getReceivedMessages()) {
				if (kept.add(message.getMessageID())) {
					System.out.println("received: " + message.getSubject());
					if (folder != null) {
						keep(message, folder.resolve(String.format("%05d.eml", kept.size())));
					}
				}
			}
			Thread.sleep(500);
		}
	}

	private static void keep(MimeMessage message, Path file) throws IOException, MessagingException {
		try (OutputStream out = Files.newOutputStream(file)) {
			message.writeTo(out);
		}
	}
}
