/*
 * Wraps a list of TagList entries, each a named group of tags.
 */
package cn.com.dalrevex.fido.bean.model;

import java.util.List;

public final class AttestationList {
    public List<TagList> attestations;
}
