/*
 * Builds one mail and sends it through an SMTP server with Jakarta Mail. The setters only fill
 * fields, and post() reads all of them at once, so every setter call must come before post(). The
 * security value picks the transport: "SSL" uses smtps, "TLS" keeps smtp but requires STARTTLS,
 * and any other value sends plain smtp. Without files the body is UTF-8 text; with files it
 * becomes a multipart with the text first and then one part per file, in the order the files were
 * added.
 */
package tangram.library;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * Odoslanie mailu cez SMTP server (Jakarta Mail). Text a predmet su v UTF-8,
 * pridane subory idu ako prilohy.
 */
public class TngSmtp {
	/**
	 * Zabezpecenie spojenia: bez, SMTP cez SSL, STARTTLS.
	 */
	public static final String[] SECURITIES = { "NONE", "SSL", "TLS" };

	private String subject;
	private String sender;
	private String host;
	/**
	 * The port is used as set, whatever the security, so SSL or STARTTLS servers need their port
	 * set explicitly.
	 */
	private int port = 25;
	/**
	 * post() compares this by exact string, so a value outside SECURITIES, lowercase included,
	 * behaves as "NONE".
	 */
	private String security = "NONE";
	private String username;
	private String password;
	/**
	 * Starts empty, so a mail sent without setMessage still gets a text body.
	 */
	private String message = "";
	/**
	 * Both lists only grow, so an instance reused for a second post() sends again to all earlier
	 * recipients with all earlier files.
	 */
	private final ArrayList<File> files = new ArrayList<File>();
	private final ArrayList<String> recipients = new ArrayList<String>();

	public void setSubject(String value) {
		this.subject = value;
	}

	public void setSender(String value) {
		this.sender = value;
	}

	public void setHost(String value) {
		this.host = value;
	}

	public void setPort(int value) {
		this.port = value;
	}

	/**
	 * @param value jedna z hodnot SECURITIES
	 */
	public void setSecurity(String value) {
		this.security = value;
	}

	public void setUsername(String value) {
		this.username = value;
	}

	public void setPassword(String value) {
		this.password = value;
	}

	public void setMessage(String value) {
		this.message = value;
	}

	public void addFile(File file) {
		files.add(file);
	}

	public void addRecipient(String address) {
		recipients.add(address);
	}

	/**
	 * Odosle mail vsetkym prijemcom.
	 *
	 * @throws Exception ak sa odoslanie nepodari
	 */
	public void post() throws Exception {
		// The protocol also names the property prefix, e.g. "SSL" gives "mail.smtps.auth".
		String protocol = "SSL".equals(security) ? "smtps" : "smtp";
		Properties props = new Properties();
		if ("TLS".equals(security)) {
			// The connection must switch to TLS; with "required" the connect fails instead of
			// going on unencrypted.
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.starttls.required", "true");
		}
		// Prihlasenie len ak je zadany uzivatel
		boolean auth = !TngUtilities.isEmpty(username);
		// The auth flag is false whenever the username is empty, and the same flag later decides
		// whether credentials are passed.
		props.put("mail." + protocol + ".auth", Boolean.toString(auth));
		Session session = Session.getInstance(props);

		MimeMessage mail = new MimeMessage(session);
		mail.setFrom(new InternetAddress(sender));
		for (String address : recipients) {
			mail.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
		}
		// The subject is encoded as UTF-8, so Slovak diacritics survive.
		mail.setSubject(subject, "UTF-8");
		if (files.isEmpty()) {
			mail.setText(message, "UTF-8");
		} else {
			MimeMultipart content = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setText(message, "UTF-8");
			content.addBodyPart(text);
			for (File file : files) {
				MimeBodyPart attachment = new MimeBodyPart();
				// Each file part takes its file's name as the attachment name, which is the name
				// receivers see.
				attachment.attachFile(file);
				content.addBodyPart(attachment);
			}
			mail.setContent(content);
		}

		Transport transport = session.getTransport(protocol);
		try {
			// Null credentials when auth is off, so connect does not try to log in.
			transport.connect(host, port, auth ? username : null, auth ? password : null);
			transport.sendMessage(mail, mail.getAllRecipients());
		} finally {
			// Closed in finally, so the connection is released even when connect or send throws.
			transport.close();
		}
	}

}
