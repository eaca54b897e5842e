/*
 * Describes a vendor by id, name and URL, plus a short priority value.
 */
package cn.com.dalrevex.fido.bean.model;

public final class VendorInfo {
    public String vendorId;

    public String vendorName;

    public String vendorUrl;

    public short priority;
}
