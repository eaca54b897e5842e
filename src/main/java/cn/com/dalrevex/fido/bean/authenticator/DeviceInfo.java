/*
 * Plain holder for a device's name, serial number and firmware version.
 */
package cn.com.dalrevex.fido.bean.authenticator;

public final class DeviceInfo {
    public String deviceName;

    public String serialNumber;

    public String firmwareVersion;
}
