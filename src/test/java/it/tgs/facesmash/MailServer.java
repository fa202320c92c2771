package it.tgs.facesmash;

import java.io.Closeable;
import java.lang.reflect.Array;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * The mail stand-in for tests and the start run: a GreenMail SMTP server on loopback, with the
 * app's mail setting pointing at it. GreenMail runs on jakarta.mail, whose implementation classes
 * have the same names as the app's android-mail ones, so it is loaded in a class loader of its
 * own and driven by reflection.
 */
public final class MailServer implements Closeable {

    private final Object greenMail;
    private final ClassLoader loader;

    public MailServer() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        loader = new URLClassLoader(new URL[]{jar("com/icegreen/greenmail/util/GreenMail.class"), jar("jakarta/mail/Session.class"),
                jar("com/sun/activation/registries/MailcapFile.class"), jar("jakarta/activation/DataSource.class"),
                jar("org/slf4j/LoggerFactory.class")},
                ClassLoader.getPlatformClassLoader());
        // its server threads take this thread's context loader, which jakarta.mail reads
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            Class<?> setup = loader.loadClass("com.icegreen.greenmail.util.ServerSetup");
            Object smtp = setup.getConstructor(int.class, String.class, String.class).newInstance(port, "127.0.0.1", "smtp");
            greenMail = loader.loadClass("com.icegreen.greenmail.util.GreenMail").getConstructor(setup).newInstance(smtp);
            greenMail.getClass().getMethod("start").invoke(greenMail);
        } finally {
            thread.setContextClassLoader(previous);
        }
        TestApp.setMailHost("127.0.0.1:" + port);
    }

    private static URL jar(String resource) throws Exception {
        String url = MailServer.class.getClassLoader().getResource(resource).toString();
        return new URL(url.substring(4, url.indexOf("!/")));
    }

    /**
     * @return each received mail as subject, recipients and body, after waiting for the count
     */
    public List<String[]> waitForMails(int count, long timeoutMillis) throws Exception {
        greenMail.getClass().getMethod("waitForIncomingEmail", long.class, int.class).invoke(greenMail, timeoutMillis, count);
        Object messages = greenMail.getClass().getMethod("getReceivedMessages").invoke(greenMail);
        Class<?> util = loader.loadClass("com.icegreen.greenmail.util.GreenMailUtil");
        List<String[]> mails = new ArrayList<>();
        for (int i = 0; i < Array.getLength(messages); i++) {
            Object message = Array.get(messages, i);
            Object[] recipients = (Object[]) message.getClass().getMethod("getAllRecipients").invoke(message);
            String body = (String) util.getMethod("getBody", loader.loadClass("jakarta.mail.Part")).invoke(null, message);
            mails.add(new String[]{(String) message.getClass().getMethod("getSubject").invoke(message), String.valueOf(recipients[0]), body});
        }
        return mails;
    }

    @Override
    public void close() {
        try {
            greenMail.getClass().getMethod("stop").invoke(greenMail);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
