/*
 * Gives each thread its own HH:mm:ss SimpleDateFormat, created on the first get.
 */
package cn.com.dalrevex.fido.util;

import java.text.SimpleDateFormat;

final class TimeFormatHolder extends ThreadLocal
{

    @Override
    protected final Object initialValue()
    {
        return new SimpleDateFormat("HH:mm:ss");
    }
}
