/*
 * Holds one transaction shown to the user for confirmation, as a plain bean of content type,
 * content and PNG display characteristics. FidoSDK sends only the content of the first transaction
 * to the authenticator.
 */
package cn.com.dalrevex.fido.bean;

import cn.com.dalrevex.fido.bean.authenticator.DisplayPNGCharacteristicsDescriptor;

/**
 * A transaction the user is asked to confirm: content type, content and the PNG characteristics.
 */
public class Transaction {
    private String contentType;
    /**
     * Becomes the transaction content of the sign command.
     */
    private String content;
    private DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics;

    public String getContentType() { return contentType; }
    public void setContentType(String contentType) { this.contentType = contentType; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public DisplayPNGCharacteristicsDescriptor getTcDisplayPNGCharacteristics() { return tcDisplayPNGCharacteristics; }
    public void setTcDisplayPNGCharacteristics(DisplayPNGCharacteristicsDescriptor tcDisplayPNGCharacteristics) { this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics; }
}
