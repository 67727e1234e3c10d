/*
 * Builds a fresh JavaMail Session from per-call SMTP properties, fills a MimeMessage with sender,
 * recipients, reply-to, subject and text, and sends it with Transport.send. Login and password are
 * used only when a login is given. A MessagingException, including a malformed address, becomes a
 * PalioException. The class registers itself with ModuleManager as "email" when it is loaded.
 */
package palio.modules;

import java.util.Properties;

import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.modules.core.Module;

/**
 * Sends e-mail over SMTP.
 */
public class Email extends Module {

  static {
    ModuleManager.registerModule("email", Email.class, 2);
  }

  public Email(Instance instance, Properties parameters) {
    super(instance, parameters);
  }

  @Override
  public String getVersion() {
    return "1.0.0";
  }

  /**
   * Sends one message through the SMTP server at host and port (25 when null), authenticated when a
   * login is given; its text has the subtype ("html" or "plain") in the charset.
   */
  public void sendMessage(String host, String login, String password, String from, Object[] to,
      Object[] cc, Object[] bcc, String subject, String content, String charset, String subtype,
      String replyTo, Long port) throws PalioException {
    Properties properties = new Properties();
    properties.setProperty("mail.smtp.host", host);
    // For example, a null port gives "25".
    properties.setProperty("mail.smtp.port", String.valueOf(port != null ? port : 25L));
    // The value is "true" only when a login is given, which matches the branch that sends with
    // credentials.
    properties.setProperty("mail.smtp.auth", String.valueOf(login != null));
    try {
      MimeMessage message = new MimeMessage(Session.getInstance(properties));
      message.setFrom(new InternetAddress(from));
      addRecipients(message, RecipientType.TO, to);
      addRecipients(message, RecipientType.CC, cc);
      addRecipients(message, RecipientType.BCC, bcc);
      if (replyTo != null) {
        // InternetAddress.parse accepts a comma-separated list, so several reply-to addresses can
        // be given.
        message.setReplyTo(InternetAddress.parse(replyTo));
      }
      message.setSubject(subject, charset);
      // subtype sets the content type, for example text/html or text/plain.
      message.setText(content, charset, subtype);
      if (login != null) {
        Transport.send(message, login, password);
      } else {
        Transport.send(message);
      }
    } catch (MessagingException ex) {
      throw new PalioException(ex);
    }
  }

  private static void addRecipients(MimeMessage message, RecipientType type, Object[] addresses)
      throws MessagingException {
    // A null array adds no recipients. Each element is converted with toString, and bad syntax
    // throws AddressException, which is a MessagingException.
    for (int i = 0; addresses != null && i < addresses.length; i++) {
      message.addRecipient(type, new InternetAddress(addresses[i].toString()));
    }
  }
}
