package cn.com.dalrevex.fido.bean.model;

import cn.com.dalrevex.fido.bean.authenticator.DisplayPNGCharacteristicsDescriptor;

import java.io.Serializable;
import java.util.List;

/**
 * The fields describing one authenticator, named as in the UAF ASM AuthenticatorInfo. The lists
 * may hold several attestation types, extensions and display descriptors. Passed to the
 * selection screen through an Intent, hence Serializable (the display descriptors are not).
 */
public final class AuthenticatorInfo implements Serializable {
    public short authenticatorIndex;

    public boolean isSecondFactorOnly;

    public boolean isRoamingAuthenticator;

    public boolean hasSettings;

    public long userVerification;

    public String aaid;

    public String assertionScheme;

    public String tcDisplayContentType;

    public String title;

    public List<Short> attestationTypes;

    public int authenticationAlgorithm;

    public long attachmentHint;

    public int keyProtection;

    public int matcherProtection;

    public int tcDisplay;

    public List<String> supportedExtensionIDs;

    public String description;

    public transient List<DisplayPNGCharacteristicsDescriptor> tcDisplayPNGCharacteristics;

    public String icon;

    public String getType() {
        return aaid;
    }

    public String getName() {
        return title;
    }

    public String getPicture() {
        return icon == null ? "" : icon;
    }

    public String getDescription() {
        return description;
    }
}
