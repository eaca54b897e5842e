/*
 * Base for request commands. deserialize keeps only the leading two-byte command code, and
 * serialize returns null unless a subclass overrides it.
 */
package cn.com.dalrevex.fido.bean.authenticator.command;

import cn.com.dalrevex.fido.util.Utility;

/**
 * UAF命令支持类：
 * 请求基类
 */
public class BaseRequest {

	public short cmd;

	public void deserialize(byte[] data) {
		// 解析CMD
		cmd = (short) Utility.byteToShort(data, 0, 2);
	}

	public byte[] serialize() {
		return null;
	}

}
