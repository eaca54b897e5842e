/*
 * Collects static crypto helpers for Android. They hash and hex-encode data, generate and load key
 * pairs in the Android keystore or in the provider named HwUniversalKeyStoreProvider, sign data,
 * and AES-encrypt stored values. The generators branch on SDK level: KeyGenParameterSpec from API
 * 23, the older KeyPairGeneratorSpec below that, and null where no branch applies. The WithHonor
 * methods share state through PreferenceStore: genKeyPairWithHonorFlag writes a boolean under
 * FIDO_HONOR plus a suffix to record which keystore holds the key, and the matching loaders read
 * it, so generation must come first and both must use the same suffix. encryptAes and decryptAes
 * share one format: Base64 of a 16-byte IV followed by CBC ciphertext. Most helpers print or log
 * exceptions and return null, while the key-pair generators let them reach the caller.
 */
package cn.com.dalrevex.fido.util;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import cn.com.dalrevex.fido.bean.PrivateKeyResult;
import cn.com.dalrevex.fido.bean.SecCheckResult;
import cn.com.dalrevex.fido.bean.SignResult;
import cn.com.dalrevex.fido.common.GlobalConfiguration;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class CryptoTools {
	static {
		try {
			// Loads the library behind the native methods declared below. Any Throwable, including
			// UnsatisfiedLinkError, is caught and printed, so class initialization still succeeds
			// and the pure-Java helpers stay usable; a native method called after a failed load
			// then fails at that call.
			System.loadLibrary("cnsse");
		}catch (Throwable e){
			e.printStackTrace();
		}

	}

	/**
	 * Returns null when CodecUtils.isNotEmpty rejects the source; otherwise it hashes the string's
	 * bytes in the platform default charset, so the same text can give different digests under
	 * different default charsets.
	 */
	public static byte[] digestString(String source, String algorithm) {
		byte[] digest = null;
		if (CodecUtils.isNotEmpty(source)) {
			digest = digest(source.getBytes(), algorithm);
		}
		return digest;
	}

	/**
	 * Any exception, such as an algorithm name the providers do not know, is printed and turned
	 * into a null return rather than thrown, so every caller must null-check the result.
	 */
	public static byte[] digest(byte[] source, String algorithm) {
		byte[] digest = null;
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.update(source);
			digest = md.digest();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return digest;
	}

	/**
	 * Returns null for empty input or when the "SHA256" name is not resolved by a provider, since
	 * digest then yields null.
	 */
	public static String sha256Hex(String source) {
		String result = null;
		byte[] digest = null;
		if (CodecUtils.isNotEmpty(source)) {
			digest = digest(source.getBytes(), "SHA256");
		}
		if (digest != null && digest.length > 0) {
			// Two hex characters per byte, so a 32-byte SHA-256 digest gives 64 characters and the
			// capacity is preset to that.
			StringBuilder sb = new StringBuilder(digest.length << 1);
			for (int i = 0, len = digest.length; i < len; i++) {
				// Masking turns the signed byte into 0..255, and values below 16 get a leading
				// zero so each byte stays two characters wide: 0x0a becomes "0a", 0xff becomes
				// "ff".
				int val = digest[i] & 0xff;
				if (val < 16) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(val));
			}
			result = sb.toString();
		}
		return result;
	}

	public static KeyPair generateKeyPair(String algorithm) throws Exception {
		KeyPairGenerator kpGen = KeyPairGenerator.getInstance(algorithm);
		// The size is fixed at 256 whatever the algorithm. It suits one that accepts a 256-bit
		// size such as EC; for any other, initialize throws and the exception reaches the caller.
		kpGen.initialize(256);
		return kpGen.genKeyPair();
	}

	/**
	 * Generate EC key-pair in AndroidKeyStore. For api levels below 19, it
	 * doesn't work.
	 */
	public static KeyPair genEcKeyPairInKeyStore(String algSpec,
												 String keyAlias, Context context) throws Exception {
		// Stays null below API 19, because neither version branch runs there.
		KeyPair kpGened = null;
		// From API 23, the key can only sign, with SHA-256 as its sole digest, on the curve named
		// by algSpec (for example "secp256r1"). User authentication is required, and since no
		// validity duration is set, each use needs its own authentication.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
					keyAlias, KeyProperties.PURPOSE_SIGN);
			builder.setDigests(KeyProperties.DIGEST_SHA256);
			builder.setAlgorithmParameterSpec(new ECGenParameterSpec(algSpec));
			builder.setUserAuthenticationRequired(true);
			KeyPairGenerator kpGen = KeyPairGenerator.getInstance(
					KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
			kpGen.initialize(builder.build());
			kpGened = kpGen.generateKeyPair();
		}
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// The legacy spec needs a self-signed certificate: subject CN=alias, serial 1, valid
			// for 100 years from now. In this branch algSpec is ignored, the size is fixed at 256,
			// and no user authentication is required.
			Calendar start = new GregorianCalendar();
			Calendar end = new GregorianCalendar();
			end.add(Calendar.YEAR, 100);
			android.security.KeyPairGeneratorSpec spec = new android.security.KeyPairGeneratorSpec.Builder(
					context)
					.setAlias(keyAlias)
					.setSubject(
							new X500Principal("CN="
									+ keyAlias))
					.setSerialNumber(BigInteger.ONE)
					.setStartDate(start.getTime()).setEndDate(end.getTime())
					.setKeySize(256).setKeyType(KeyProperties.KEY_ALGORITHM_EC)
					.build();

			// Initialize a key pair generator from the "AndroidKeyStore"
			// provider with the above spec storing the key pair in the
			// AndroidKeyStore.
			KeyPairGenerator kpGen = KeyPairGenerator.getInstance(
					KeyProperties.KEY_ALGORITHM_EC,
					"AndroidKeyStore");
			kpGen.initialize(spec);
			kpGened = kpGen.generateKeyPair();
		}
		return kpGened;
	}

	public static KeyPair genRsaKeyPairInKeyStore(String keyAlias,
			boolean setUserAuthenticationRequired,
			int setUserAuthenticationValidityDurationSeconds, Context context, byte[] setAttestationChallenge)
			throws Exception {

		// The three branches cover API 18–22, 23, and 24 and up, so exactly one runs from API 18
		// on and the result is null below that.
		KeyPair kpGened = null;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && android.os.Build.VERSION.SDK_INT < 24) {
			KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
					keyAlias, KeyProperties.PURPOSE_SIGN);
			// Allowing DIGEST_NONE besides SHA-256 lets callers sign data they hashed themselves.
			// The exponent passed is null, leaving the public exponent to the provider.
			builder.setDigests(KeyProperties.DIGEST_SHA256,
					KeyProperties.DIGEST_NONE);
			builder.setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048,
					null));
			builder.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1);
			// The duration is applied only when positive. With 30, one authentication unlocks the
			// key for 30 seconds; 0 or a negative value keeps authentication per use. On API 23
			// the attestation challenge is not used.
			if (setUserAuthenticationRequired) {
				builder.setUserAuthenticationRequired(true);
				if (setUserAuthenticationValidityDurationSeconds > 0) {
					builder.setUserAuthenticationValidityDurationSeconds(setUserAuthenticationValidityDurationSeconds);
				}
			}
			KeyPairGenerator kpGen = KeyPairGenerator.getInstance(
					KeyProperties.KEY_ALGORITHM_RSA,
					"AndroidKeyStore");
			kpGen.initialize(builder.build());
			kpGened = kpGen.generateKeyPair();
		}
		if (Build.VERSION.SDK_INT >= 24) {
			KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
					keyAlias, KeyProperties.PURPOSE_SIGN);
			builder.setDigests(KeyProperties.DIGEST_SHA256,
					KeyProperties.DIGEST_NONE);
			builder.setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048,
					null));
			builder.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1);

			// A non-null challenge asks the keystore to attest the new key, and the attestation
			// certificates then appear in the chain that getCertificateChain returns for this
			// alias.
			if (setAttestationChallenge != null) {
				builder.setAttestationChallenge(setAttestationChallenge);
			}

			if (setUserAuthenticationRequired) {
				builder.setUserAuthenticationRequired(true);
				if (setUserAuthenticationValidityDurationSeconds > 0) {
					builder.setUserAuthenticationValidityDurationSeconds(setUserAuthenticationValidityDurationSeconds);
				}
			}
			KeyPairGenerator kpGen = KeyPairGenerator.getInstance(
					KeyProperties.KEY_ALGORITHM_RSA,
					"AndroidKeyStore");
			kpGen.initialize(builder.build());
			kpGened = kpGen.generateKeyPair();
		}
		// The legacy branch ignores both user-authentication arguments and the attestation
		// challenge.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
				&& android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			Calendar start = new GregorianCalendar();
			Calendar end = new GregorianCalendar();
			end.add(Calendar.YEAR, 100);
			android.security.KeyPairGeneratorSpec spec = new android.security.KeyPairGeneratorSpec.Builder(
					context)
					.setAlias(keyAlias)
					.setSubject(
							new X500Principal("CN="
									+ keyAlias))
					.setSerialNumber(BigInteger.ONE)
					.setStartDate(start.getTime()).setEndDate(end.getTime())
					.setKeySize(2048).setKeyType(KeyProperties.KEY_ALGORITHM_RSA)
					.build();

			// Initialize a key pair generator using the "RSA"
			// algorithm (from the "AndroidKeyStore" provider)
			// with the above spec storing the key pair in the
			// AndroidKeyStore.
			KeyPairGenerator kpGen = KeyPairGenerator.getInstance(
					"RSA",
					"AndroidKeyStore");
			kpGen.initialize(spec);
			kpGened = kpGen.generateKeyPair();
		}
		return kpGened;
	}



	public static KeyPair genKeyPairWithHonorFlag(
			String keyAlias,
			Context context, byte[] setAttestationChallenge, String suffix)
			throws Exception {

		// Each successful branch from API 23 up writes FIDO_HONOR+suffix (false for
		// AndroidKeyStore, true for the alternative provider) only after generateKeyPair returns,
		// so a failed generation leaves the old flag. The API 18–22 branch does not write the
		// flag.
		KeyPair kpGened = null;
		try {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& android.os.Build.VERSION.SDK_INT < 24) {
				KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
						keyAlias, KeyProperties.PURPOSE_SIGN);
				builder.setDigests(KeyProperties.DIGEST_SHA256,
						KeyProperties.DIGEST_NONE);
				builder.setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048,
						null));
				// This API 23 branch uses PSS padding, like the alternative-provider branch, while
				// the AndroidKeyStore branch for API 24 and up uses PKCS#1. A signer must choose a
				// matching algorithm, such as "SHA256withRSA/PSS" versus "SHA256withRSA".
				builder.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PSS);
				builder.setUserAuthenticationRequired(true);
				KeyPairGenerator kpGen = KeyPairGenerator.getInstance(
						KeyProperties.KEY_ALGORITHM_RSA,
						"AndroidKeyStore");
				kpGen.initialize(builder.build());
				kpGened = kpGen.generateKeyPair();
				PreferenceStore.getInstance(context).putBoolean(FIDO_HONOR+suffix, false);
			}
			if (Build.VERSION.SDK_INT >= 24) {
				// GlobalConfiguration.isHonorKeyStore picks the provider. This path offers only
				// SHA-256 (no NONE digest) and passes the challenge without a null check.
				if(GlobalConfiguration.isHonorKeyStore ) {
					LogHelper.getInstance();
					LogHelper.logError("CryptoTools",
							"##############step into isHonorKeyStore");
					KeyPairGenerator kpGen = KeyPairGenerator.getInstance(
							"RSA", "HwUniversalKeyStoreProvider");
					KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
							keyAlias, KeyProperties.PURPOSE_SIGN);
					builder.setDigests(KeyProperties.DIGEST_SHA256);
					builder.setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(
							2048, null));
					builder.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PSS);
					builder.setAttestationChallenge(setAttestationChallenge);
					builder.setUserAuthenticationRequired(true);
					kpGen.initialize(builder.build());
					kpGened = kpGen.generateKeyPair();
					PreferenceStore.getInstance(context).putBoolean(FIDO_HONOR+suffix, true);
					// Returning here skips the AndroidKeyStore code below, so only one key is
					// generated under the alias.
					return kpGened;
				}
				LogHelper.getInstance();
				LogHelper.logError("CryptoTools",
						"~~~~~~~~~~~~~~~~~~~~~~~~~setp into AndroidKeystore");
				KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
						keyAlias, KeyProperties.PURPOSE_SIGN);
				builder.setDigests(KeyProperties.DIGEST_SHA256,
						KeyProperties.DIGEST_NONE);
				builder.setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048,
						null));
				builder.setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1);
				builder.setAttestationChallenge(setAttestationChallenge);
				builder.setUserAuthenticationRequired(true);
				KeyPairGenerator kpGen = KeyPairGenerator.getInstance(
						KeyProperties.KEY_ALGORITHM_RSA,
						"AndroidKeyStore");
				kpGen.initialize(builder.build());
				kpGened = kpGen.generateKeyPair();
				PreferenceStore.getInstance(context).putBoolean(FIDO_HONOR+suffix, false);
			}
			// Legacy path for API 18–22: no user authentication, no attestation, and the flag is
			// left untouched.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
					&& android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				Calendar start = new GregorianCalendar();
				Calendar end = new GregorianCalendar();
				end.add(Calendar.YEAR, 100);
				android.security.KeyPairGeneratorSpec spec = new android.security.KeyPairGeneratorSpec.Builder(
						context)
						.setAlias(keyAlias)
						.setSubject(
								new X500Principal("CN="
										+ keyAlias))
						.setSerialNumber(BigInteger.ONE)
						.setStartDate(start.getTime()).setEndDate(end.getTime())
						.setKeySize(2048).setKeyType(KeyProperties.KEY_ALGORITHM_RSA)
						.build();

				// Initialize a key pair generator using the "RSA"
				// algorithm (from the "AndroidKeyStore" provider)
				// with the above spec storing the key pair in the
				// AndroidKeyStore.
				KeyPairGenerator kpGen = KeyPairGenerator.getInstance(
						"RSA",
						"AndroidKeyStore");
				kpGen.initialize(spec);
				kpGened = kpGen.generateKeyPair();
			}
		}catch(Exception e){
			LogHelper.getInstance();
			LogHelper.logError("CryptoTools",
					"~~~~~~~~~~~~~~~~~~~~~~~~~setp into Keystore Exception"+ Log.getStackTraceString(e));
			// The exception is logged with its stack trace and then rethrown unchanged, so the
			// caller still sees the failure.
			throw e;
		}
		return kpGened;
	}

	/**
	 * Load the Certificates in AndroidKeyStore by alias.
	 *
	 * @return Certificates.
	 */
	public static Certificate[] getCertificateChain(String keyAlias) {
		// Returns null when the alias has no entry or on any exception. load(null) opens the
		// Android keystore without a stream or password.
		Certificate[] certificates = null;
		try {
			KeyStore ksLoaded = KeyStore
					.getInstance("AndroidKeyStore");
			ksLoaded.load(null);
			certificates = ksLoaded.getCertificateChain(keyAlias);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return certificates;
	}

	public static Certificate[] getCertificateChainWithHonor(String keyAlias, Context context, String suffix) {
		Certificate[] certificates = null;
		// The flag written by genKeyPairWithHonorFlag picks the store. With a different suffix,
		// the lookup goes to the other store.
		boolean isHonor = PreferenceStore.getInstance(context).getBoolean(FIDO_HONOR+suffix);
		if(!isHonor){

			try {
				KeyStore ksLoaded = KeyStore.getInstance("AndroidKeyStore");
				ksLoaded.load(null);
				certificates = ksLoaded.getCertificateChain(keyAlias);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			try {
				KeyStore ksLoaded = KeyStore.getInstance("HwKeystore", "HwUniversalKeyStoreProvider");
				ksLoaded.load(null);
				certificates = ksLoaded.getCertificateChain(keyAlias);
			}catch (Exception e) {
				Log.e("getPrivateKeyInTee",
						"#############HwUniversalKeyStoreProvider "+ Log.getStackTraceString(e));
			}
		}
		return certificates;
	}

	public static void deleteKey(String alias) {
		try {
			KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
			keyStore.load(null);
			keyStore.containsAlias(alias);

			// Exceptions are printed and swallowed, and only the Android keystore is touched: a
			// key held by the alternative provider is not removed here.
			keyStore.deleteEntry(alias);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Get the PrivateKey in AndroidKeyStore by alias.
	 *
	 * @return PrivateKey.
	 */
	public static PrivateKey loadPrivateKey(String alias) {
		PrivateKey prvKey = null;
		try {
			KeyStore ksLoaded = KeyStore
					.getInstance("AndroidKeyStore");
			ksLoaded.load(null);
			// An absent alias gives null. An entry that is not a private key makes the cast throw,
			// which is caught, and the method returns null.
			prvKey = (PrivateKey) ksLoaded.getKey(alias, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return prvKey;
	}

	/**
	 * Prefix of the preference keys recording which store holds a key; with suffix "reg", the key
	 * is "fido_honorreg".
	 */
	private static final String FIDO_HONOR= "fido_honor";
	public static PrivateKey loadPrivateKeyWithHonor(String alias, Context context, String suffix) {
		PrivateKey prvKey = null;
		boolean isHonor = PreferenceStore.getInstance(context).getBoolean(FIDO_HONOR+suffix);
		if(isHonor){
			try {
				KeyStore ksLoaded = KeyStore.getInstance("HwKeystore", "HwUniversalKeyStoreProvider");
				ksLoaded.load(null);
				prvKey = (PrivateKey) ksLoaded.getKey(alias, null);
			} catch (Exception e) {
				Log.e("getPrivateKeyInTee",
						"#############HwUniversalKeyStoreProvider "+ Log.getStackTraceString(e));
			}
		}else{
			try {
				KeyStore ksLoaded = KeyStore
						.getInstance("AndroidKeyStore");
				ksLoaded.load(null);
				prvKey = (PrivateKey) ksLoaded.getKey(alias, null);
				// Reasserts false after each load without an exception, even when getKey returned
				// null for a missing alias.
				PreferenceStore.getInstance(context).putBoolean(FIDO_HONOR+suffix, false);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("getPrivateKeyInTee",
						"#############AndroidKeyStore "+ Log.getStackTraceString(e));
			}
		}

		return prvKey;
	}

	/**
	 * Get the KeyPair in AndroidKeyStore by alias.
	 *
	 * @return KeyPair.
	 */
	public static KeyPair loadKeyPair(String alias) {
		KeyPair loadedKP = null;
		try {
			KeyStore ksLoaded = KeyStore
					.getInstance("AndroidKeyStore");
			ksLoaded.load(null);
			PrivateKey prvKey = (PrivateKey) ksLoaded.getKey(alias, null);
			// The Android keystore keeps the public key in the alias's certificate. A missing
			// certificate throws NullPointerException here, which is caught, and the method
			// returns null.
			PublicKey pubKey = ksLoaded.getCertificate(alias).getPublicKey();
			loadedKP = new KeyPair(pubKey, prvKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loadedKP;
	}

	/**
	 * Same lookup as loadKeyPair, but the FIDO_HONOR+suffix flag picks the store. Only the Android
	 * keystore path rewrites the flag, to false.
	 */
	public static KeyPair loadKeyPairWithHonor(String alias, Context context, String suffix) {
		boolean isHonor = PreferenceStore.getInstance(context).getBoolean(FIDO_HONOR+suffix);
		KeyPair loadedKP = null;
		if(isHonor){
			try {
				KeyStore ksLoaded = KeyStore
						.getInstance("HwKeystore", "HwUniversalKeyStoreProvider");
				ksLoaded.load(null);
				PrivateKey prvKey = (PrivateKey) ksLoaded.getKey(alias, null);
				PublicKey pubKey = ksLoaded.getCertificate(alias).getPublicKey();
				loadedKP = new KeyPair(pubKey, prvKey);
			} catch (Exception e) {
				Log.e("getPrivateKeyInTee",
						"#############HwUniversalKeyStoreProvider "+ Log.getStackTraceString(e));
			}
		}else{
			try {
				KeyStore ksLoaded = KeyStore
						.getInstance("AndroidKeyStore");
				ksLoaded.load(null);
				PrivateKey prvKey = (PrivateKey) ksLoaded.getKey(alias, null);
				PublicKey pubKey = ksLoaded.getCertificate(alias).getPublicKey();
				loadedKP = new KeyPair(pubKey, prvKey);
				PreferenceStore.getInstance(context).putBoolean(FIDO_HONOR+suffix, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return loadedKP;
	}



	public static String encodeKey(Key key) {
		String encodedPvtKey = null;
		// A null key throws NullPointerException, which is not caught here.
		byte[] keyByte = key.getEncoded();
		if (keyByte == null || keyByte.length == 0) {
			// Keys held in the TEE expose no encoding
			encodedPvtKey = "TEEPrivateKey" + Math.random();
		} else {
			// Only exportable keys round-trip. The TEE branch above builds a different random
			// string on each call, and it cannot be decoded back into the key.
			encodedPvtKey = CodecUtils.base64EncodeBytes(keyByte);
		}
		return encodedPvtKey;
	}

	/**
	 * Signs the data with the given private key.
	 *
	 * @return the signature, or null on failure
	 */
	public static byte[] signData(PrivateKey key, String signatureAlg,
			byte[] data) {
		byte[] signature = null;
		try {
			// Below API 18 nothing is signed and null is returned. Any failure in getInstance,
			// initSign or sign, such as a key that needs user authentication first, is printed and
			// also yields null.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				Signature signer = Signature.getInstance(signatureAlg);
				signer.initSign(key);
				signer.update(data);
				signature = signer.sign();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return signature;
	}

	/**
	 * Requiring randomized encryption makes the keystore choose the IV, which is why encryptAes
	 * passes none and reads it back afterwards. Returns null below API 23.
	 */
	private static SecretKey generateAesKey(String keyAlias) throws Exception {
		SecretKey key = null;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			KeyGenerator keyGenerator = KeyGenerator.getInstance(
					KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
					keyAlias, KeyProperties.PURPOSE_ENCRYPT
							| KeyProperties.PURPOSE_DECRYPT);
			builder.setBlockModes(KeyProperties.BLOCK_MODE_CBC);
			builder.setRandomizedEncryptionRequired(true);
			builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
			keyGenerator.init(builder.build());
			key = keyGenerator.generateKey();
		}
		return key;
	}

	private static SecretKey getOrCreateAesKey(String keyAlias) {
		SecretKey key = null;
		try {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				KeyStore keyStore = KeyStore
						.getInstance("AndroidKeyStore");
				keyStore.load(null);
				// The first call for an alias creates the key and later calls reuse it. A
				// non-secret entry under the alias makes the cast throw; the exception is caught
				// and null is returned, which then makes cipher.init fail in the callers.
				key = (SecretKey) keyStore.getKey(keyAlias, null);
				if (key == null) {
					key = generateAesKey(keyAlias);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return key;
	}

	public static String encryptAes(String keyAlias, byte[] data) {
		StringBuffer sb = new StringBuffer();
		try {
			Cipher cipher = null;
			byte[] encrypted = null;
			// Below API 23 the key comes from deriveFallbackKey and keyAlias is unused. Data must
			// be decrypted on the same side of that split, since the two keys differ.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				SecretKey key = getOrCreateAesKey(keyAlias);
				cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
				// The cipher draws a random IV for each message
				cipher.init(Cipher.ENCRYPT_MODE, key);
				encrypted = cipher.doFinal(data);
			} else {
				cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
				cipher.init(Cipher.ENCRYPT_MODE, deriveFallbackKey());
				encrypted = cipher.doFinal(data);
			}
			// The 16-byte IV goes in front of the ciphertext
			byte[] iv = cipher.getIV();
			// Example: 20 bytes of data pad to 32 bytes of ciphertext, plus the 16-byte IV gives
			// 48 bytes, which Base64-encode to 64 characters. On any failure the method returns
			// null rather than a partial string.
			byte[] ivAndEncrypted = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, ivAndEncrypted, 0, iv.length);
			System.arraycopy(encrypted, 0, ivAndEncrypted, iv.length, encrypted.length);
			sb.append(CodecUtils.base64EncodeBytes(ivAndEncrypted));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return sb.toString();
	}

	public static byte[] decryptAes(String keyAlias, String encrypted) {
		byte[] output = null;
		try {
			// The first 16 bytes are the IV that encryptAes put in front
			byte[] input = CodecUtils.base64Decode(encrypted);
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				SecretKey key = getOrCreateAesKey(keyAlias);
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
				// Input shorter than 16 bytes makes IvParameterSpec throw, and a wrong key or
				// corrupted data makes doFinal throw; either way the exception is printed and null
				// is returned.
				cipher.init(Cipher.DECRYPT_MODE, key,
						new IvParameterSpec(input, 0, 16));
				// For a 48-byte input, bytes 0–15 are the IV and bytes 16–47 the 32-byte
				// ciphertext, which decrypts to at most 31 bytes once the padding is removed.
				output = cipher.doFinal(input, 16, input.length - 16);
			} else {
				Cipher cipher = Cipher
						.getInstance("AES/CBC/PKCS7Padding");
				cipher.init(Cipher.DECRYPT_MODE, deriveFallbackKey(),
						new IvParameterSpec(input, 0, 16));
				output = cipher.doFinal(input, 16, input.length - 16);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return output;
	}

	/**
	 * Implemented in the library loaded by the static initializer. If that load failed, each call
	 * to a native method below throws UnsatisfiedLinkError.
	 */
	public static native KeyPair genKeyPair(Context context,
			String keyAlias, String alg, AlgorithmParameterSpec params,
			int timeoutMilliseconds, String[] digests, String[] authModeNames);

	/**
	 * @param dnPrincipal
	 *            Distinguished Name.
	 */
	public static native KeyPair genKeyPair1(Context ctx,
			String keyAlias, String alg, X500Principal dnPrincipal,
			BigInteger serialNum, Date startDate, Date endDate, int keySize);

	public static native SignResult genSign(Context context,
			String challenge, String alg, byte[] nonce, byte[] macBytes,
			int status, byte[] backup, String sw64);

	public static native byte[] genCommonSign(Context context,
			String data, byte[] src);

	public static native PrivateKeyResult getPrivateKey(Context context,
			String keyAlias, String sw64, byte[] nonce,
			byte[] privateKeyVi);

	public static native SecCheckResult secCheck(Context context,
			String keyAlias, Signature signature, String sw64, byte[] macBytes,
			byte[] nonce, byte[] data);

	/**
	 * Returns the 8 bytes drawn by generateSeed, or null if SHA1PRNG is unavailable.
	 */
	public static byte[] generateRandomBytes() {
	    byte[] seed = null;
	    try {
	      byte[] bytes = new byte[8];
	      SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
	      seed = sr.generateSeed(8);
	      sr.setSeed(seed);
	      sr.nextBytes(bytes);
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	    return seed;
	}
	
	private static SecretKey deriveFallbackKey() {
		SecretKey key = null;
		try {
			char[] chars = "PLACEHOLDER_PASSWORD".toCharArray();
			byte[] salt = "key".getBytes();
			// PBKDF2 with HMAC-SHA1 over a fixed password and salt, 64 iterations, 128-bit output,
			// giving a 16-byte AES-128 key. The inputs are fixed, so every call yields the same
			// key, which lets decryptAes reverse encryptAes below API 23.
			KeySpec spec = new PBEKeySpec(chars, salt, 64, 128);
			SecretKeyFactory factory = SecretKeyFactory
					.getInstance("PBKDF2WithHmacSHA1");
			byte[] keyBytes = factory.generateSecret(spec).getEncoded();
			key = new SecretKeySpec(keyBytes, "AES");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
		// Null if the factory or spec fails; cipher.init then throws in encryptAes or decryptAes,
		// which catch it.
		return key;
	}
}
