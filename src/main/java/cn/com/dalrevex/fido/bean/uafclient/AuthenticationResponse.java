/*
 * Holds an authentication response as plain properties: the OperationHeader, the fcParams string,
 * a list of AuthenticatorSignAssertion and a signature string. There is no logic or validation,
 * and every field stays null until its setter runs.
 */
package cn.com.dalrevex.fido.bean.uafclient;

import java.util.List;

public class AuthenticationResponse {
    private OperationHeader header;
    private String fcParams;
    private List<AuthenticatorSignAssertion> assertions;
    private String signature;

    public OperationHeader getHeader() { return header; }
    public void setHeader(OperationHeader header) { this.header = header; }
    public String getFcParams() { return fcParams; }
    public void setFcParams(String fcParams) { this.fcParams = fcParams; }
    public List<AuthenticatorSignAssertion> getAssertions() { return assertions; }
    public void setAssertions(List<AuthenticatorSignAssertion> assertions) { this.assertions = assertions; }
    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }
}
