/*
 * Plain holder with public fields and no methods, so values are set and read directly.
 * userVerification and attachmentHint are long, the other numeric flags are int, and
 * attestationTypes holds Short values. Every list and string starts null and every number 0.
 */
package cn.com.dalrevex.fido.bean.uafclient;

import cn.com.dalrevex.fido.bean.Version;
import cn.com.dalrevex.fido.bean.authenticator.DisplayPNGCharacteristicsDescriptor;

import java.util.List;

/**
 * One authenticator as a UAF client's discovery data lists it (JSON keys are the field names).
 */
public class Authenticator {
    public String title;
    public List<Version> supportedUAFVersions;
    public String aaid;
    public String description;
    public String assertionScheme;
    public int authenticationAlgorithm;
    public List<Short> attestationTypes;
    public long userVerification;
    public int keyProtection;
    public int matcherProtection;
    public long attachmentHint;
    public boolean isSecondFactorOnly;
    public int tcDisplay;
    public String tcDisplayContentType;
    public List<DisplayPNGCharacteristicsDescriptor> tcDisplayPNGCharacteristics;
    public String icon;
    public List<String> supportedExtensionIDs;
}
