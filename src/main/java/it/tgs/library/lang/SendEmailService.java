/*
 * Queues mail jobs on the IntentService worker thread and handles them one at a time. newIntent
 * packs subject, body, sender and recipients into extras. onHandleIntent reads the SMTP host from
 * default shared preferences, builds a UTF-8 plain text MimeMessage and sends it with Transport. A
 * failed send is only logged; nothing is retried or reported back.
 */
package it.tgs.library.lang;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import it.tgs.library.util.Log;

/**
 * Sends a plain text mail over SMTP, off the main thread. The mail host is the setting
 * {@link #KEY_SMTP_HOST} (host[:port], default shared preferences), by default this machine.
 */
public class SendEmailService extends IntentService {

    public static final String KEY_SMTP_HOST = "smtp_host";
    public static final String DEFAULT_SMTP_HOST = "127.0.0.1:2525";

    private static final String EXTRA_SUBJECT = "subject";
    private static final String EXTRA_BODY = "body";
    private static final String EXTRA_FROM = "from";
    private static final String EXTRA_TO = "to";

    public static Intent newIntent(Context context, String subject, String body, String from, String to) {
        return new Intent(context, SendEmailService.class)
                .putExtra(EXTRA_SUBJECT, subject)
                .putExtra(EXTRA_BODY, body)
                .putExtra(EXTRA_FROM, from)
                .putExtra(EXTRA_TO, to);
    }

    public SendEmailService() {
        super("SendEmailService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The setting is split on ':'. A value with a host and 587 sets port 587, while a bare
        // host falls back to port 25.
        String[] host = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(KEY_SMTP_HOST, DEFAULT_SMTP_HOST).split(":");
        Properties properties = new Properties();
        properties.put("mail.smtp.host", host[0]);
        properties.put("mail.smtp.port", host.length > 1 ? host[1] : "25");
        // Connect and read timeouts of 30000 ms, so a silent server frees the worker after 30
        // seconds.
        properties.put("mail.smtp.connectiontimeout", "30000");
        properties.put("mail.smtp.timeout", "30000");
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(properties));
            message.setFrom(new InternetAddress(intent.getStringExtra(EXTRA_FROM)));
            // parse accepts a comma-separated list, so one extra can hold several recipients.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(intent.getStringExtra(EXTRA_TO)));
            message.setSubject(intent.getStringExtra(EXTRA_SUBJECT), "UTF-8");
            message.setText(intent.getStringExtra(EXTRA_BODY), "UTF-8");
            Transport.send(message);
        } catch (MessagingException e) {
            Log.w("SendEmailService.onHandleIntent", "e = " + e);
        }
    }
}
