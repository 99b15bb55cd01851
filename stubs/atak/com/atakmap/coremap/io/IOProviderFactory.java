/* Stand-in for the ATAK SDK, which no registry serves: only what GoTAK Trackers calls. */
package com.atakmap.coremap.io;

import java.io.File;

/** ATAK's file access: the plain file system here. */
public class IOProviderFactory {
    public static boolean exists(File file) {
        return file.exists();
    }

    public static boolean mkdir(File dir) {
        return dir.mkdirs();
    }
}
