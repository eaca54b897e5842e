package cn.com.dalrevex.fido.bean.uafclient;

import cn.com.dalrevex.fido.bean.Version;

import java.util.List;

/**
 * The result of a discover: the client's versions and vendor and the authenticators it offers.
 */
public class DiscoveryData {
    /**
     * Lists left unset are null, not empty.
     */
    public List<Version> supportedUAFVersions;
    public String clientVendor;
    public Version clientVersion;
    public List<Authenticator> availableAuthenticators;
}
