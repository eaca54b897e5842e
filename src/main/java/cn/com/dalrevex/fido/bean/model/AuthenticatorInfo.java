package cn.com.dalrevex.fido.bean.model;

import cn.com.dalrevex.fido.bean.Version;
import cn.com.dalrevex.fido.bean.authenticator.DisplayPNGCharacteristicsDescriptor;

import java.util.List;

/**
 * The fields describing one authenticator. The lists may hold several versions, algorithms,
 * extensions and display descriptors.
 */
public final class AuthenticatorInfo {
    public short stateId;

    public List<Version> versions;

    public boolean secondFactorOnly;

    public boolean userVerification;

    public String aaguid;

    public String authenticatorName;

    public int attestationTypes;

    public List<Short> algorithms;

    public long maxCounter;

    public int keyProtectionFlags;

    public int matcherProtection;

    public long timestamp;

    public boolean supportsPinAuth;

    public boolean userPresence;

    public List<String> supportedExtensions;

    public int maxResponseSize;

    public String description;

    public List<DisplayPNGCharacteristicsDescriptor> displayCharacteristics;

    public String vendorDescription;

    public String iconUrl;

    public String firmwareVersion;
}
