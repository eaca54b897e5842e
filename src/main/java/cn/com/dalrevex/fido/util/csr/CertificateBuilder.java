package cn.com.dalrevex.fido.util.csr;

import cn.com.dalrevex.fido.util.asn1.x500.DistinguishedName;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/**
 * PKCS#10 certificate request (DER). The request info can be signed elsewhere and the signature
 * set afterwards, or the request is signed at once with a Signature or a private key.
 */
public class CertificateBuilder {
    /** AlgorithmIdentifier sha256WithRSAEncryption (1.2.840.113549.1.1.11), the one algorithm in use */
    private static final byte[] SHA256_WITH_RSA = {0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48,
            (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0B, 0x05, 0x00};

    private final byte[] requestInfo;
    private byte[] signature;

    /**
     * requestInfo is fixed here: INTEGER 0, then the subject and key DER, then an empty [0]
     * attribute set. getRequestInfo returns a copy.
     */
    public CertificateBuilder(String algorithm, DistinguishedName subject, PublicKey publicKey) {
        // CertificationRequestInfo: version 0, subject, subjectPKInfo, attributes [0] (empty)
        requestInfo = tlv(0x30, new byte[]{0x02, 0x01, 0x00}, subject.getEncoded(), publicKey.getEncoded(),
                new byte[]{(byte) 0xA0, 0x00});
    }

    public CertificateBuilder(String algorithm, DistinguishedName subject, PublicKey publicKey, Signature signer)
            throws GeneralSecurityException {
        this(algorithm, subject, publicKey);
        // Signs exactly the DER of requestInfo, which is the part PKCS#10 signs.
        signer.update(requestInfo);
        signature = signer.sign();
    }

    public CertificateBuilder(String algorithm, DistinguishedName subject, PublicKey publicKey, PrivateKey key)
            throws GeneralSecurityException {
        // getEncoded always writes the sha256WithRSA identifier, so the signature must be made
        // with that algorithm to match it.
        this(algorithm, subject, publicKey, initSign(algorithm, key));
    }

    private static Signature initSign(String algorithm, PrivateKey key) throws GeneralSecurityException {
        Signature signer = Signature.getInstance(algorithm);
        signer.initSign(key);
        return signer;
    }

    /** The DER CertificationRequestInfo, the part that is signed. */
    public byte[] getRequestInfo() {
        return requestInfo.clone();
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    /** The DER CertificationRequest; the BIT STRING is empty while no signature is set. */
    public byte[] getEncoded() {
        byte[] sig = signature == null ? new byte[0] : signature;
        // The BIT STRING body starts with an unused-bits count of 0, so a 256-byte signature gives
        // a 257-byte body.
        byte[] bits = new byte[sig.length + 1];
        System.arraycopy(sig, 0, bits, 1, sig.length);
        return tlv(0x30, requestInfo, SHA256_WITH_RSA, tlv(0x03, bits));
    }

    private static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.write(part, 0, part.length);
        }
        int len = body.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        // DER length: short form below 128. Otherwise 0x80|n is followed by n big-endian bytes, so
        // 300 becomes 82 01 2C. Three bytes cover lengths up to 0xFFFFFF.
        if (len < 0x80) {
            out.write(len);
        } else {
            int n = len < 0x100 ? 1 : len < 0x10000 ? 2 : 3;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                // write(int) keeps only the low 8 bits of each shifted value.
                out.write(len >> (8 * i));
            }
        }
        out.write(body.toByteArray(), 0, len);
        return out.toByteArray();
    }
}
