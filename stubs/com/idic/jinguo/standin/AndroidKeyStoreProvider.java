/*
 * Stand-in for the Android platform's "AndroidKeyStore" JCA provider (the device keystore), which
 * the OS installs before an app runs and which the JVM and Robolectric lack. KeyStore
 * "AndroidKeyStore" keeps alias -> private key + certificate chain in memory; KeyPairGenerator
 * "RSA" takes a KeyGenParameterSpec and makes a software RSA key under its alias with a
 * self-signed certificate. The keys are encodable software keys of 1024 bits (a key handle carries
 * the encoded private key, and shorter keys keep handles within the response buffers).
 * install() puts the provider in place: the tests' setup and the app's start call it.
 */
package com.idic.jinguo.standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500Principal;

public final class AndroidKeyStoreProvider extends Provider {
    /** alias -> {PrivateKey, Certificate[]}, shared by every KeyStore instance like the device store */
    static final Map<String, Object[]> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "software stand-in for the Android keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    /** Registers the provider unless this class's provider is already registered. */
    public static synchronized void install() {
        java.security.Provider current = Security.getProvider("AndroidKeyStore");
        if (current != null && current.getClass() == AndroidKeyStoreProvider.class) {
            return;
        }
        if (current != null) {
            Security.removeProvider("AndroidKeyStore");
        }
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Object[] e = ENTRIES.get(alias);
            return e == null ? null : (Key) e[0];
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Object[] e = ENTRIES.get(alias);
            return e == null ? null : ((Certificate[]) e[1]).clone();
        }
        @Override public Certificate engineGetCertificate(String alias) {
            Object[] e = ENTRIES.get(alias);
            return e == null ? null : ((Certificate[]) e[1])[0];
        }
        @Override public Date engineGetCreationDate(String alias) {
            // The date is the time of the call, whereas the Android keystore reports when the
            // entry was created.
            return ENTRIES.containsKey(alias) ? new Date() : null;
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            ENTRIES.put(alias, new Object[]{key, chain});
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        /**
         * Certificate-only entries are refused here, while the Android keystore stores trusted
         * certificates; for the same reason engineIsCertificateEntry is always false.
         */
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }
        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }
        @Override public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }
        @Override public int engineSize() {
            return ENTRIES.size();
        }
        @Override public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }
        @Override public boolean engineIsCertificateEntry(String alias) {
            return false;
        }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Object[]> e : ENTRIES.entrySet()) {
                if (((Certificate[]) e.getValue()[1])[0].equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }
        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private String alias;

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            // Only the alias is taken from the spec; the Android generator also applies the spec's
            // key size, purposes and certificate subject, serial and validity, which are ignored
            // here.
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
                rsa.initialize(1024);
                KeyPair pair = rsa.generateKeyPair();
                // The certificate is always CN=alias, with the current time as serial and a
                // 20-year validity, whatever the spec asked for.
                Certificate cert = selfSigned(pair, alias);
                ENTRIES.put(alias, new Object[]{pair.getPrivate(), new Certificate[]{cert}});
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** X.509 v3 certificate, subject = issuer = CN=alias, signed with SHA256withRSA by the key itself. */
    static Certificate selfSigned(KeyPair pair, String alias) throws Exception {
        byte[] name = new X500Principal("CN=" + alias.replace(",", "\\,")).getEncoded();
        byte[] algId = {0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0B, 0x05, 0x00};
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        byte[] validity = tlv(0x30, tlv(0x17, utc.format(new Date(now - 60000)).getBytes()),
                tlv(0x17, utc.format(new Date(now + 20L * 365 * 86400000)).getBytes()));
        byte[] tbs = tlv(0x30, tlv(0xA0, tlv(0x02, new byte[]{2})),
                tlv(0x02, BigInteger.valueOf(now).toByteArray()), algId, name, validity, name,
                pair.getPublic().getEncoded());
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(pair.getPrivate());
        s.update(tbs);
        byte[] sig = s.sign();
        byte[] bits = new byte[sig.length + 1];
        System.arraycopy(sig, 0, bits, 1, sig.length);
        byte[] der = tlv(0x30, tbs, algId, tlv(0x03, bits));
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    private static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            body.write(p, 0, p.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int len = body.size();
        if (len < 0x80) {
            out.write(len);
        } else if (len < 0x100) {
            out.write(0x81);
            out.write(len);
        } else {
            out.write(0x82);
            out.write(len >> 8);
            out.write(len);
        }
        out.write(body.toByteArray(), 0, len);
        return out.toByteArray();
    }
}
