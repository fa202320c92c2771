/*
 * Builds a plain-text diagnostic report and passes it to SendEmailService through startService, so
 * a mail can be sent for a crash or on demand. The report is assembled in order: subject and date,
 * the app's package, thread details, an optional message, device accounts, the stack trace, the
 * Log dump, phone and storage details, and the Play services package. As the default uncaught
 * exception handler it reports the crash and then hands it to the handler that was installed
 * before. The static sendWarning and sendError methods build the same report without any crash.
 */
package it.tgs.library.lang;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.StatFs;

import it.tgs.library.util.Log;
import it.tgs.library.util.MemoryUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class MailReportExceptionHandler implements Thread.UncaughtExceptionHandler{

    /**
     * Chains to whatever default handler exists at call time, so call it once, early, with a
     * Context that stays valid. The new handler is already installed when the service check below
     * throws.
     */
    public static void setAsDefaultUncaughtExceptionHandler(Context ctx){
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new MailReportExceptionHandler(ctx, currentHandler));
        if (!isSendEmailServiceAvailable(ctx)) throw new UnsupportedOperationException("SendEmailService non disponibilie: ti seri ricordato di dichiararlo nel manuifest?");
    }

    /**
     * Resolves an explicit Intent for SendEmailService against the installed services; an empty
     * list means the service cannot be started from this package.
     */
    private static boolean isSendEmailServiceAvailable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(context, SendEmailService.class);
        List<ResolveInfo> resolveInfo =
                packageManager.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size()>0;
    }

    private Thread.UncaughtExceptionHandler previousHandler;
    private Context context;


    /**
     * previous is the handler that receives every crash after the report has been built.
     */
    public MailReportExceptionHandler(Context ctx, Thread.UncaughtExceptionHandler previous) {
        this.previousHandler = previous;
        this.context = ctx;
    }

    /**
     * sendMail already catches Throwable itself, so the catch here only logs any failure that
     * escapes it.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            sendMail(context, "MailReportExceptionHandler", null, thread, ex);
        }catch (Exception e){
            Log.e("MailReportExceptionHandler.uncaughtException", e.getMessage(), e);
        }finally {
            // Placed in finally so the previous handler runs even when reporting fails, and normal
            // crash handling still takes place.
            previousHandler.uncaughtException(thread, ex);
        }
    }



    /**
     * Each warning overload adds a "WARNING:" prefix to the subject and passes null for whatever
     * it does not take. For example, subject "sync" becomes "WARNING:sync".
     */
    public static void sendWarning(Context context, String subject){
        sendMail(context, "WARNING:"+ subject, null, null, null);
    }

    public static void sendWarning(Context context, String subject, String message) {
        sendMail(context, "WARNING:"+ subject, message, null, null);
    }

    public static void sendWarning(Context context, String subject, Throwable ex) {
        sendMail(context, "WARNING:"+ subject, null, null, ex);
    }

    public static void sendWarning(Context context, String subject, String message, Throwable ex) {
        sendMail(context, "WARNING:"+ subject, message, null, ex);
    }

    public static void sendError(Context context, String subject, Throwable ex) {
        sendMail(context, "ERROR:"+ subject, null, null, ex);
    }

    /**
     * Any Throwable raised while building or sending the report is logged as a warning and never
     * reaches the caller, so this method is safe to call from a crash path. Passing null for
     * message, thread or throwable leaves out or replaces the matching section.
     */
    public static void sendMail(Context context, String subject, String message, Thread thread, Throwable throwable) {
        try {
            StringBuilder report = new StringBuilder();

            appendLine(report, "Subject", subject);
            appendLine(report, "Date", new Date().toString());
            report.append('\n');

            // 1. AppInfo

            PackageManager packageManager = context.getPackageManager();
            addPackageInfo(packageManager, "Application", context.getPackageName(), report);

            // With no thread given, the report describes the calling thread and labels it "Current
            // thread" so it can be told apart from a crashed thread.
            if (thread == null){
                appendTitle(report, "Current thread");
                thread = Thread.currentThread();
            }else {
                appendTitle(report, "Thread");
            }
            appendLine(report, "Id", thread.getId());
            appendLine(report, "Name", thread.getName());
            appendLine(report, "State", thread.getState());

            // The message is appended as given, with no trailing newline.
            if (message != null) {
                appendTitle(report, "Message");
                report.append(message);
            }

            // 2. User name

            String sender = "android@app-reports.example";
            // The sender starts as a fixed address and is replaced by the name of a com.google
            // account when one exists.
            appendTitle(report, "Accounts");
            HashMap<String, String> accounts = getUserAccounts(context);
            // The map is keyed by account type, so at most one account per type is listed.
            for (String accountType : accounts.keySet()) {
                String email = accounts.get(accountType);
                    if ("com.google".equals(accountType)) {
                        sender = email;
                    }
                report.append(accountType).append(" Name: ").append(email).append('\n');
            }

            // 3. Exception and log
            if (throwable != null) {
                // The stack trace is printed into an in-memory writer. Any failure here is logged
                // and skipped, so the rest of the report is still built.
                appendTitle(report, "Throwable");
                try {
                    Writer result = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(result);
                    throwable.printStackTrace(printWriter);
                    report.append(result.toString());
                    printWriter.close();
                } catch (Throwable e) {
                    Log.e("MailReportExceptionHandler.uncaughtException", e.getMessage(), e);
                }
            }
            appendTitle(report, "Log");
            // The Log dump is appended whether or not a throwable was given.
            report.append(Log.dump());

            addPhoneInformation(context, report);
            // If this package is not installed, addPackageInfo writes its fallback line instead of
            // throwing.
            addPackageInfo(packageManager, "Google Play Service", "com.google.android.gms", report);

            report.append("****  End of current Report ***");
            // The mail subject is the app version plus the report subject. For example,
            // versionName "1.2", versionCode 12 and subject "ERROR:x" give "Android 1.2(12):
            // ERROR:x".
            PackageInfo pi = packageManager.getPackageInfo(context.getPackageName(), 0);
            context.startService(SendEmailService.newIntent(context,
                    "Android " +pi.versionName  +"(" +pi.versionCode +"): " +subject,
                    report.toString(),
                    sender,
                    "support@app-reports.example"));
        } catch (Throwable e) {
            Log.w("MailReportExceptionHandler.sendMail creation error (Ignored) ", e.getMessage(), e);
        }
        Log.d("MailReportExceptionHandler.sendMail", "EXIT");
    }

    /**
     * String.valueOf turns a null body into the text "null" rather than throwing.
     */
    private static void appendLine(StringBuilder report, String label, Object body) {
        report.append(label).append(": ").append(String.valueOf(body)).append('\n');
    }

    /**
     * Two blank lines come before each section title to separate sections in the plain-text body.
     */
    private static void appendTitle(StringBuilder report, String title) {
        report.append("\n\n** ").append(title).append('\n');
    }

    /**
     * Any failure to look up the package, such as a package that is not installed, becomes a
     * single line in the report, so one missing package does not end the report.
     */
    private static void addPackageInfo(PackageManager packageManager, String title, String packageName, StringBuilder report){
        try {
            appendTitle(report, title);
            PackageInfo pi = packageManager.getPackageInfo(packageName, 0);
            report.append("Package: ").append(pi.packageName).append('\n');
            report.append("Version: ").append(pi.versionName).append('\n');
            report.append("Code: ").append(pi.versionCode).append('\n');
        }catch (Exception e){
            report.append("Could not get Version information for ").append(packageName);
        }

    }

    private static void addPhoneInformation(Context context, StringBuilder report) {
        appendTitle(report, "Phone info");
        report.append("Locale: ").append(Locale.getDefault()).append('\n');
        report.append("Phone Model: ").append(android.os.Build.MODEL).append('\n');
        report.append("Android Version: ").append(android.os.Build.VERSION.RELEASE).append('\n');
        report.append("Board: ").append(android.os.Build.BOARD).append('\n');
        report.append("Brand: ").append(android.os.Build.BRAND).append('\n');
        report.append("Device: ").append(android.os.Build.DEVICE).append('\n');
        report.append("Host: ").append(android.os.Build.HOST).append('\n');
        report.append("ID: ").append(android.os.Build.ID).append('\n');
        report.append("Model: ").append(android.os.Build.MODEL).append('\n');
        report.append("Product: ").append(android.os.Build.PRODUCT).append('\n');
        report.append("Type: ").append(android.os.Build.TYPE).append('\n');

        // Each storage block has its own Throwable guard, so a failing internal lookup still lets
        // the external one run.
        try {
            StatFs stat = MemoryUtils.getInternalStatFs();
            report.append("Total Internal memory: ").append(MemoryUtils.getTotalInternalMemorySize(stat)).append('\n');
            report.append("Available Internal memory: ").append(MemoryUtils.getAvailableInternalMemorySize(stat)).append('\n');
        }catch (Throwable e){
            report.append("Total Internal Info NOT AVAILABLE ");
        }
        try {
            StatFs stat = MemoryUtils.getExternalStatFs();
            report.append("Total External memory: ").append(MemoryUtils.getTotalInternalMemorySize(stat)).append('\n');
            report.append("Available External memory: ").append(MemoryUtils.getAvailableInternalMemorySize(stat)).append('\n');
        }catch (Throwable e){
            report.append("Total External Info NOT AVAILABLE ");
        }

    }

    /**
     * Maps each account type to an account name. When two accounts share a type, the later one in
     * the array replaces the earlier.
     */
    public static HashMap<String, String> getUserAccounts(Context context){
        HashMap<String, String>	accountMap = new HashMap<>();
        AccountManager manager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accountList = manager.getAccounts();
        for (Account account: accountList) {
            accountMap.put(account.type, account.name);
        }
        return accountMap;
    }



}
