/*
 * Provides a non-blocking try-lock flag guarded by the object's monitor.
 */
package it.tgs.facesmash.utils;

import it.tgs.library.util.Log;

public class UtilsSemaphore {

    private boolean lock = false;

    /**
     * Returns true only to the caller that finds the flag free. Every call leaves it set, so a
     * second lock before unlock returns false.
     */
    public synchronized boolean lock(){

        Log.d("VideoRecorderActivity.singleClick ", "lock = " + lock);

        boolean lockValue;

        try {
            if (!lock) {
                lockValue = true;
            } else {
                lockValue = false;
            }
        } finally {
            lock = true;
        }

        return lockValue;
    }


    public synchronized void unlock(){

        Log.d("VideoRecorderActivity.singleClick", "unlock");
        lock = false;
    }

}
