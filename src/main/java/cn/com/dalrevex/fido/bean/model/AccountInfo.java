/*
 * Plain label and value pair with public fields and no behaviour.
 */
package cn.com.dalrevex.fido.bean.model;

public final class AccountInfo {
    public String label;

    public String value;
}
