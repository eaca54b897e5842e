/*
 * Holds one registration assertion as plain properties: a scheme name, the assertion as a string,
 * a list of DisplayPNGCharacteristicsDescriptor and a list of Extension. Each getter returns the
 * stored object itself, so changing a list taken from a getter also changes this assertion. All
 * fields start null.
 */
package cn.com.dalrevex.fido.bean.uafclient;

import cn.com.dalrevex.fido.bean.Extension;
import cn.com.dalrevex.fido.bean.authenticator.DisplayPNGCharacteristicsDescriptor;

import java.util.List;

public class AuthenticatorRegistrationAssertion {
    private String assertionScheme;
    private String assertion;
    private List<DisplayPNGCharacteristicsDescriptor> tcDisplayPNGCharacteristics;
    private List<Extension> exts;

    public String getAssertionScheme() { return assertionScheme; }
    public void setAssertionScheme(String assertionScheme) { this.assertionScheme = assertionScheme; }
    public String getAssertion() { return assertion; }
    public void setAssertion(String assertion) { this.assertion = assertion; }
    public List<DisplayPNGCharacteristicsDescriptor> getTcDisplayPNGCharacteristics() { return tcDisplayPNGCharacteristics; }
    public void setTcDisplayPNGCharacteristics(List<DisplayPNGCharacteristicsDescriptor> tcDisplayPNGCharacteristics) { this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics; }
    public List<Extension> getExts() { return exts; }
    public void setExts(List<Extension> exts) { this.exts = exts; }
}
