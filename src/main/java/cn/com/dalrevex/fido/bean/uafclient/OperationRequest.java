/*
 * Base class that the registration, authentication and deregistration requests extend, each adding
 * its own field to the header, challenge and policy kept here. The challenge is stored as a plain
 * string without checks.
 */
package cn.com.dalrevex.fido.bean.uafclient;

import cn.com.dalrevex.fido.bean.uafclient.policy.Policy;

/**
 * The fields all UAF requests share.
 */
public class OperationRequest {
    private OperationHeader header;
    private String challenge;
    private Policy policy;

    public OperationHeader getHeader() { return header; }
    public void setHeader(OperationHeader header) { this.header = header; }
    public String getChallenge() { return challenge; }
    public void setChallenge(String challenge) { this.challenge = challenge; }
    public Policy getPolicy() { return policy; }
    public void setPolicy(Policy policy) { this.policy = policy; }
}
