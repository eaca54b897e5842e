/*
 * Encodes the 0x3401 request, which has no body. serialize returns four bytes: the command code
 * followed by a zero length.
 */
package cn.com.dalrevex.fido.bean.authenticator.command;

import cn.com.dalrevex.fido.util.Utility;

public final class PingCommand extends BaseRequest {
	private short commandCode;

	public PingCommand() {
		this.commandCode = 0x3401;
	}

	@Override
	public final void deserialize(byte[] data) {
		// Only the command code is read; the length field and any later bytes are ignored.
		int index = 0; // 用来计算长度

		/** CommandCode **/
		this.commandCode = (short) Utility.byteToShort(data, index, index+2);

	}

	@Override
	public final byte[] serialize() {
		byte[] temp = new byte[4];
		int index = 0; // 用来计算长度
		/** CommandCode **/
		Utility.shortToByte(temp, index, index + 2,this.commandCode);
		index += 2;
		/** 长度为0 **/
		Utility.shortToByte(temp, index, index + 2, 0);
		return temp;
	}

}
