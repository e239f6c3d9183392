package com.torrovo.nxj.bpm.util;

import java.util.Properties;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Stand-in for the engine client library (not available): sends a plain text
 * mail through the SMTP server on smtpHost, with JavaMail. The JavaMail
 * system properties apply, such as mail.smtp.port. A mail that cannot be
 * sent is reported on the error stream.
 */
public class Mail
{
    public static void sendmail(String to, String from, String subject, String body, String smtpHost)
    {
        Properties props = new Properties(System.getProperties());
        props.put("mail.smtp.host", smtpHost);
        try
        {
            MimeMessage message = new MimeMessage(Session.getInstance(props));
            message.setFrom(new InternetAddress(from));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
            message.setSubject(subject);
            message.setText(body);
            Transport.send(message);
        }
        catch (MessagingException e)
        {
            System.err.println("Mail to " + to + " not sent: " + e);
        }
    }
}
