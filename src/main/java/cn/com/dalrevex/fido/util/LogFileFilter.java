package cn.com.dalrevex.fido.util;

import java.io.File;
import java.io.FilenameFilter;

final class LogFileFilter implements FilenameFilter
{
    /**
     * Files dated this many days back or older are accepted for deletion.
     */
    private int daysToKeep = 15;

    LogFileFilter()
    {
    }

    @Override
    public boolean accept(File dir, String name)
    {

        String str = FileUtil.getFileNameWithoutExtension(name);
        String limitDate = "log_" + DateUtil.formatDateAfterDays(daysToKeep >= 0 ? -daysToKeep : daysToKeep);
        // Lexical compare works because names share the "log_yyyy-MM-dd" prefix. A stem of the limit
        // day such as "log_2024-03-05_14" sorts after the limit "log_2024-03-05" and is kept; only
        // earlier days are accepted. Names not starting with "log_" compare arbitrarily.
        return limitDate.compareTo(str) >= 0;
    }

}
