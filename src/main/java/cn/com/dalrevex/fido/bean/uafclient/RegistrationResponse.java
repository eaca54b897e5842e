/*
 * Registration response: header, fcParams, the assertion list and a PKCS10 string, as plain
 * properties with no logic.
 */
package cn.com.dalrevex.fido.bean.uafclient;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class RegistrationResponse {
    private OperationHeader header;
    private String fcParams;
    private List<AuthenticatorRegistrationAssertion> assertions;
    private String PKCS10;

    public OperationHeader getHeader() { return header; }
    public void setHeader(OperationHeader header) { this.header = header; }
    public String getFcParams() { return fcParams; }
    public void setFcParams(String fcParams) { this.fcParams = fcParams; }
    public List<AuthenticatorRegistrationAssertion> getAssertions() { return assertions; }
    public void setAssertions(List<AuthenticatorRegistrationAssertion> assertions) { this.assertions = assertions; }
    /**
     * The annotation fixes the serialized JSON key as PKCS10 rather than leaving it to fastjson's
     * naming of the getter.
     */
    @JSONField(name = "PKCS10")
    public String getPKCS10() { return PKCS10; }
    public void setPKCS10(String PKCS10) { this.PKCS10 = PKCS10; }
}
