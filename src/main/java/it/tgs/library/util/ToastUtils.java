/*
 * Shows toasts for an activity, first resolving string resources and format arguments. Every
 * overload ends in the three-argument show, which hands the toast to runOnUiThread, so callers on
 * any thread can use it. A null activity is ignored silently.
 */
package it.tgs.library.util;

import android.app.Activity;
import android.widget.Toast;

public class ToastUtils
{
    
    public static void showWorkInProgress(Activity activity){
        
        show(activity,"Work in progress!");
    }
    
    public static void show(Activity context, int resMessageId){

        if (context == null )
            return;
        show(context,context.getString(resMessageId),Toast.LENGTH_SHORT);
    }
    public static void show(Activity context, int resMessageId, Object... params){
        if ( context == null)
            return;
        // The resource string is the format pattern, so "%d items" with 3 gives "3 items".
        String message = String.format(context.getString(resMessageId),params);
        show(context,message,Toast.LENGTH_SHORT);
    }
    
    public static void show(Activity context, String message){

        show(context,message,Toast.LENGTH_SHORT);
    }
    
    public static void show(final Activity activity, final String message, final int duration)
    {
        if ( activity == null )
            return;
        // runOnUiThread runs the toast at once when already on the UI thread, otherwise it posts
        // it there.
        activity.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                Toast toast = Toast.makeText(activity
                        ,message
                        ,duration);
                toast.show();
            }
        });
    }
    
}
