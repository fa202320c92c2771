package it.tgs.library.util;

import android.os.Environment;
import android.os.StatFs;

public final class MemoryUtils
{
    private MemoryUtils() {}

    public static StatFs getInternalStatFs() {
        return new StatFs(Environment.getDataDirectory().getPath());
    }

    public static StatFs getExternalStatFs() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath());
    }

    /**
     * Total bytes of the file system the StatFs describes.
     */
    public static long getTotalInternalMemorySize(StatFs stat) {
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    /**
     * Free bytes of the file system the StatFs describes.
     */
    public static long getAvailableInternalMemorySize(StatFs stat) {
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }
}
