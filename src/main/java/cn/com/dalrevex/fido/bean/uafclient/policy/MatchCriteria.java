/*
 * Holds one set of match criteria as plain properties, with no matching logic of its own. List
 * fields start null and numeric fields 0. Each getter hands back the stored list itself, so
 * changes made through it change these criteria.
 */
package cn.com.dalrevex.fido.bean.uafclient.policy;

import cn.com.dalrevex.fido.bean.Extension;

import java.util.List;

/**
 * One UAF policy match criteria; a number left 0 is not checked.
 */
public class MatchCriteria {
    private List<String> aaid;
    private List<String> vendorID;
    /**
     * Key IDs are strings, like the String keyID that DeregisterAuthenticator holds.
     */
    private List<String> keyIDs;
    /**
     * userVerification and attachmentHint are long, and keyProtection, matcherProtection and
     * tcDisplay are int. These are the same widths Authenticator uses for its fields of these
     * names, so values copy across without casts.
     */
    private long userVerification;
    private int keyProtection;
    private int matcherProtection;
    private long attachmentHint;
    private int tcDisplay;
    /**
     * A list of algorithms, where Authenticator holds a single int authenticationAlgorithm;
     * attestationTypes is a Short list in both.
     */
    private List<Integer> authenticationAlgorithms;
    private List<String> assertionSchemes;
    private List<Short> attestationTypes;
    /**
     * An int here, while Authenticator carries versions only as its list of Version objects.
     */
    private int authenticatorVersion;
    private List<Extension> exts;

    public List<String> getAaid() { return aaid; }
    public void setAaid(List<String> aaid) { this.aaid = aaid; }
    public List<String> getVendorID() { return vendorID; }
    public void setVendorID(List<String> vendorID) { this.vendorID = vendorID; }
    public List<String> getKeyIDs() { return keyIDs; }
    public void setKeyIDs(List<String> keyIDs) { this.keyIDs = keyIDs; }
    public long getUserVerification() { return userVerification; }
    public void setUserVerification(long userVerification) { this.userVerification = userVerification; }
    public int getKeyProtection() { return keyProtection; }
    public void setKeyProtection(int keyProtection) { this.keyProtection = keyProtection; }
    public int getMatcherProtection() { return matcherProtection; }
    public void setMatcherProtection(int matcherProtection) { this.matcherProtection = matcherProtection; }
    public long getAttachmentHint() { return attachmentHint; }
    public void setAttachmentHint(long attachmentHint) { this.attachmentHint = attachmentHint; }
    public int getTcDisplay() { return tcDisplay; }
    public void setTcDisplay(int tcDisplay) { this.tcDisplay = tcDisplay; }
    public List<Integer> getAuthenticationAlgorithms() { return authenticationAlgorithms; }
    public void setAuthenticationAlgorithms(List<Integer> authenticationAlgorithms) { this.authenticationAlgorithms = authenticationAlgorithms; }
    public List<String> getAssertionSchemes() { return assertionSchemes; }
    public void setAssertionSchemes(List<String> assertionSchemes) { this.assertionSchemes = assertionSchemes; }
    public List<Short> getAttestationTypes() { return attestationTypes; }
    public void setAttestationTypes(List<Short> attestationTypes) { this.attestationTypes = attestationTypes; }
    public int getAuthenticatorVersion() { return authenticatorVersion; }
    public void setAuthenticatorVersion(int authenticatorVersion) { this.authenticatorVersion = authenticatorVersion; }
    public List<Extension> getExts() { return exts; }
    public void setExts(List<Extension> exts) { this.exts = exts; }
}
