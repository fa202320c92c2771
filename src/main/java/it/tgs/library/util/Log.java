/*
 * Wraps android.util.Log so each message, prefixed with the current thread and the caller's tag,
 * goes to the platform log under one shared tag and is also stored in a ring of the last 100
 * events. Each level method builds the prefixed text, records it through logEvent, then forwards
 * it and returns the platform call's result. dump replays the ring oldest first as text, and
 * clearEvent empties it. Events are stored whatever isLoggable reports.
 */
package it.tgs.library.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Emulate Log class and save the event log
 * 
 *
 */
public final class Log
{
    public static final int VERBOSE = android.util.Log.VERBOSE;

    public static final int DEBUG = android.util.Log.DEBUG;

    public static final int INFO = android.util.Log.INFO;

    public static final int WARN = android.util.Log.WARN;

    public static final int ERROR = android.util.Log.ERROR;

    private static final int LOG_SIZE = 100;

    /**
     * The single tag used for every platform call; callers' own tags only appear inside the
     * message prefix.
     */
    private static String TAG = "tgs";
    
    /**
     * Ring buffer of reused event objects; index is the slot written most recently.
     */
    private static LogEvent[] logEvents = new LogEvent[LOG_SIZE];
    private static int index= 0;

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss.SSS");

    public static void setTAG(String tag)
    {
        TAG =tag;
    }
    
    /**
     * Checks against the shared tag, not any caller tag.
     */
    public static boolean isLoggable(int limit) {
        return android.util.Log.isLoggable(TAG, limit);
    }

    public static int v(String tag, String msg)
    {
        msg = prefix(tag)+msg;
        logEvent(VERBOSE, msg, null);
        return android.util.Log.v(TAG, msg);
    }

    public static int v(String tag, String msg, Throwable tr)
    {
        msg = prefix(tag)+msg;
        logEvent(VERBOSE, msg, tr);
        return android.util.Log.v(TAG, msg, tr);
    }

    public static int d(String tag, String msg)
    {
        msg = prefix(tag)+msg;
        logEvent(DEBUG, msg, null);
        return android.util.Log.d(TAG, msg);
    }

    public static int d(String tag, String msg, Throwable tr)
    {
        msg = prefix(tag)+msg;
        logEvent(DEBUG, msg, tr);
        return android.util.Log.d(TAG, msg, tr);
    }

    public static int i(String tag, String msg)
    {
        msg = prefix(tag)+msg;
        logEvent(INFO, msg, null);
        return android.util.Log.i(TAG, msg);
    }

    public static int i(String tag, String msg, Throwable tr)
    {
        msg = prefix(tag)+msg;
        logEvent(INFO, msg, tr);
        return android.util.Log.i(TAG, msg, tr);
    }

    public static int w(String tag, String msg)
    {
        msg = prefix(tag)+msg;
        logEvent(WARN, msg, null);
        return android.util.Log.w(TAG, msg);
    }

    public static int w(String tag, String msg, Throwable tr)
    {
        msg = prefix(tag)+msg;
        logEvent(WARN, msg, tr);
        return android.util.Log.w(TAG, msg, tr);
    }

    public static int e(String tag, String msg)
    {
        msg = prefix(tag)+msg;
        logEvent(ERROR, msg, null);
        return android.util.Log.e(TAG, msg);
    }

    public static int e(String tag, String msg, Throwable tr)
    {
        msg = prefix(tag)+msg;
        logEvent(ERROR, msg, tr);
        return android.util.Log.e(TAG, msg, tr);
    }

    private static String prefix(String tag)
    {
        // For example, a call from the main thread with tag "Net" yields " - " followed by
        // Thread.toString(), " - Net: " and then the message.
        return " - "+Thread.currentThread()+" - "+tag+": ";
    }
    
    public static synchronized String dump(){
    	try
    	{
	    	StringBuilder builder = new StringBuilder();
	    	int i=1;
	    	while(i<=LOG_SIZE)
	    	{
	    		// Starting one past index visits the oldest slot first once the ring is full and
	    		// ends on index itself. With index 5 the order is 6..99 then 0..5. Slots never
	    		// written are null and skipped.
	    		LogEvent propEvent = logEvents[(index+i)%LOG_SIZE];
	    		if(propEvent!=null)
	    			builder.append(propEvent.toString()).append("\n");
	    		i++;
	    	}
	    	
	    	return builder.toString();
    	}catch (Throwable th){
    		return "LOG DUMP error:"+th;
    	}
    	
    }
    public static synchronized void clearEvent(){
    	// index is left as is, so the next event lands one slot after the last one written before
    	// clearing.
    	logEvents=new LogEvent[LOG_SIZE];
    }
    
    private static synchronized void logEvent(int level, String msg, Throwable tr){

    	// Incrementing before writing means the first event ever goes to slot 1, and slot 0 is
    	// only filled after wrapping.
    	index++;
    	if(index>=LOG_SIZE)
    		index=0;
    	
    	LogEvent logEv = logEvents[index];
    	// A LogEvent is allocated only the first time a slot is used; afterwards every field is
    	// overwritten in place.
    	if(logEv==null)
    	{
    		logEv =  new LogEvent();
    		logEvents[index] = logEv;
    	}
		logEv.level = level;
		logEv.time = System.currentTimeMillis();
		logEv.message = msg;
		logEv.throwable = tr;
    }
    
    private static class LogEvent{
        public int level ;
        public long time;
        public String message;
        public Throwable throwable;
        @Override
        public String toString(){
        	
           StringBuilder builder = new StringBuilder();
           
       	   // The shared formatter is reached only through dump here, which holds the class lock.
       	   builder.append(dateFormat.format(new Date(time)));
           switch (level){
               case VERBOSE:
                   builder.append(" V ");
                   break;
               case DEBUG:
                   builder.append(" D ");
                   break;
               case INFO:
                   builder.append(" I ");
                   break;
               case WARN:
                   builder.append(" W ");
                   break;
               case ERROR:
                   builder.append(" E ");
                   break;
               default:
            	   // Unknown levels print as the bare number with no spaces around it.
            	   builder.append(String.valueOf(level));
                   
            }
            if(message!=null)
            	builder.append(" - ").append(message);
            
            if(throwable!=null){
            	builder.append(" - Throwable=").append(throwable).append('\n');
            	// This fallback text stays if building the stack trace string runs out of memory,
            	// so the dump still completes.
            	String stackTrace = "stackTrace Troppo grande ( OutOfMemoryError) ";
            	try{
            		stackTrace = android.util.Log.getStackTraceString(throwable);
            	}catch(OutOfMemoryError e){}
            	builder.append(stackTrace);
            }
            return builder.toString();
        }
    }
}
