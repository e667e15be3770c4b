/*
 * Accepts non-directory files whose absolute path ends in ".mp3" or ".amr", in any letter case.
 * Accepts directories only when they are not hidden and includeFolder is set; the no-argument
 * constructor sets it.
 */
package com.torbedor.ting.modules.localfiles;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public class LocalFilenameFilter implements FileFilter
{

    private boolean includeFolder;

    private static final String[] supportExtensions =
    {
            ".mp3",
            ".amr",
    };

    public LocalFilenameFilter()
    {
        this(true);
    }

    public LocalFilenameFilter(boolean includeFolder)
    {
        this.includeFolder = includeFolder;
    }

    @Override
    public boolean accept(File file)
    {
        if (!file.isDirectory())
        {
            String path = file.getAbsolutePath();
            // Lowercasing with Locale.US keeps "SONG.MP3" matching whatever the device's locale
            // is.
            path = path.toLowerCase(Locale.US);
            for (String extension : supportExtensions)
            {
                if (path.endsWith(extension))
                {
                    return true;
                }
            }

            return false;
        }

        return !file.isHidden() && this.includeFolder;
    }

}
