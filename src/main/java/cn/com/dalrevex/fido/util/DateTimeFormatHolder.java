/*
 * Gives each thread its own yyyy-MM-dd HH:mm:ss SimpleDateFormat, created on the first get.
 */
package cn.com.dalrevex.fido.util;

import java.text.SimpleDateFormat;

final class DateTimeFormatHolder extends ThreadLocal
{

    DateTimeFormatHolder()
    {
    }

    @Override
    protected final Object initialValue()
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}
