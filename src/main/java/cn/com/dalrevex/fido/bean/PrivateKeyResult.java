/*
 * Carries the outcome of a key retrieval: an int status, a generic Key and a PublicKey. All three
 * are set through the constructor and can be replaced through setters. The meaning of the status
 * codes is not defined here, so callers decide how to check them.
 */
package cn.com.dalrevex.fido.bean;

import java.security.Key;
import java.security.PublicKey;

/**
 * 
 * <p> 
 * 私钥返回对象     Title: PrivateKeyResult.java
 *
 */
public class PrivateKeyResult {
	// número de estado
	private int status;
	// 返回私钥
	private Key key;
	// 返回公钥
	private PublicKey publicKey;

	public PrivateKeyResult(int status, Key key, PublicKey publicKey){
		this.status = status;
		this.key = key;
		this.publicKey = publicKey;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Key getKey() {
		return key;
	}

	public void setKey(Key key) {
		this.key = key;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}	 
}
