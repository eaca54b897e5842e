package cn.com.dalrevex.fido.util.asn1.x500;

import javax.security.auth.x500.X500Principal;

/**
 * An X.500 name such as "CN=user,O=org,OU=unit,C=CN", as the subject of a certificate request.
 */
public class DistinguishedName {
    private final X500Principal principal;

    public DistinguishedName(String name) {
        // X500Principal throws IllegalArgumentException for a name it cannot parse.
        principal = new X500Principal(name);
    }

    /** DER encoding of the Name. */
    public byte[] getEncoded() {
        return principal.getEncoded();
    }
}
