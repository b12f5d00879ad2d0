/*
 * Stand-in for the outside library oracle.as.util, which can't be had here: only the member
 * that this library calls.
 */
package oracle.as.util;

import java.io.File;

public final class FileUtil
{
    private FileUtil() { }

    /**
     * Joins the names below the directory, e.g. (inst, "config", "opmn.xml") gives
     * inst/config/opmn.xml.
     */
    public static File concatNames(File dir, String... names)
    {
        File file = dir;
        for (String name : names)
            file = new File(file, name);
        return file;
    }
}
