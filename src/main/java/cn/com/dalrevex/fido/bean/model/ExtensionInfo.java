/*
 * Describes one extension by label and summary, with an enabled flag.
 */
package cn.com.dalrevex.fido.bean.model;

public final class ExtensionInfo {
    public String label;

    public String summary;

    public boolean enabled;
}
