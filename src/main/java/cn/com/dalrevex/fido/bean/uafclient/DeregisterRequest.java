/*
 * Deregistration request: the shared header, challenge and policy, plus the list of
 * DeregisterAuthenticator keys to remove.
 */
package cn.com.dalrevex.fido.bean.uafclient;

import java.util.List;

public class DeregisterRequest extends OperationRequest {
    private List<DeregisterAuthenticator> authenticators;

    public List<DeregisterAuthenticator> getAuthenticators() { return authenticators; }
    public void setAuthenticators(List<DeregisterAuthenticator> authenticators) { this.authenticators = authenticators; }
}
