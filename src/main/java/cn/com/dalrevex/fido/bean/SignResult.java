/*
 * Bundles three byte arrays returned by a signing step: the password ciphertext digest, the
 * signature value and the p10 data. They are stored without copying and can be replaced through
 * setters.
 */
package cn.com.dalrevex.fido.bean;

/**
 * 
 * <p> 
 * 签名返回对象     Title: SignResult.java
 *
 */
public class SignResult {
	// 口令因子密文摘要
	private byte[] password;
	// 签名值
	private byte[] sig;
	// p10数据
	private byte[] p10;
	
	public SignResult(byte[] password, byte[] sig, byte[] p10){
		this.password = password;
		this.sig = sig;
		this.p10 = p10;
	}
	// 获取口令摘要
	public byte[] getPassword() {
		return password;
	}

	public void setPassword(byte[] password) {
		this.password = password;
	}

	public byte[] getSig() {
		return sig;
	}

	public void setSig(byte[] sig) {
		this.sig = sig;
	}
	// 获取p10数据
	public byte[] getP10() {
		return p10;
	}

	public void setP10(byte[] p10) {
		this.p10 = p10;
	}	 

}
