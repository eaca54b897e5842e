/*
 * Gives each thread its own yyyy-MM-dd SimpleDateFormat, created on the first get.
 */
package cn.com.dalrevex.fido.util;

import java.text.SimpleDateFormat;

final class DateFormatHolder extends ThreadLocal
{

    @Override
    protected final Object initialValue()
    {
        return new SimpleDateFormat("yyyy-MM-dd");
    }
}
