/*
 * Base for response commands. Neither method does any work here, so subclasses override both.
 */
package cn.com.dalrevex.fido.bean.authenticator.command;

/**
 * UAF命令支持类：
 *响应基类
 */
public class BaseResponse {
	public short cmd;// 命令
	
	public short statusCode;
	

	public void deserialize(byte[] data) {

	}

	public byte[] serialize() {
		return null;
	}

}
