/*
 * Pairs a device code string with a name string as public fields.
 */
package cn.com.dalrevex.fido.bean.model;

public final class DeviceName {
    public String code;

    public String name;
}
