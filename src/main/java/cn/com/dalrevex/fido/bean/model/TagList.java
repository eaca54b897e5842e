/*
 * Attaches a name to a list of tag strings, with no validation.
 */
package cn.com.dalrevex.fido.bean.model;

import java.util.List;

public final class TagList {
    public String name;

    public List<String> tags;
}
