/*
 * Returns true when a file or directory exists at the path. A null path throws.
 */
package dev.mxw.utils;

import java.io.File;

public class FileUtil {
    public static boolean isFileExist(String path) {
        return new File(path).exists();
    }
}
