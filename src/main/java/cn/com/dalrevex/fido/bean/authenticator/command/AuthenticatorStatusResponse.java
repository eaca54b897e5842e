/*
 * Encodes and decodes the reply to command 0x3604. After the command code and a two-byte body
 * length comes one status entry, tag 0x2808, length 2, carrying resultCode.
 */
package cn.com.dalrevex.fido.bean.authenticator.command;

import cn.com.dalrevex.fido.util.Utility;

/**
 * UAF命令支持类：
 *cmd = 0x3604 响应
 */
public final class AuthenticatorStatusResponse extends BaseResponse {
	
	private short commandCode;
	public short resultCode;

	public AuthenticatorStatusResponse() {
		this.commandCode = 0x3604;
		this.resultCode = 0x0000;
	}

	@Override
	public final void deserialize(byte[] data) {
		int index = 0; // 用来计算长度
		this.commandCode = (short) Utility.byteToShort(data, index, index+2);
		index += 4;// 跳过长度

		// If the first entry is not the status tag, resultCode keeps its current value.
		int tag = Utility.byteToShort(data, index, index+2);
		if (0x2808 == tag) {
			index += 2;//跳过TAG
			index += 2;//跳过LENGTH
			this.resultCode = (short) Utility.byteToShort(data, index, index+2);
		}  
		
	}

	@Override
	public final byte[] serialize() {
		byte[] temp = new byte[32];
		int index = 0;
		Utility.shortToByte(temp, index, index + 2,this.commandCode);
		index += 4;// 跳过长度，随之后实际长度变化
		
		/** TAG_STATUS_CODE **/
		Utility.shortToByte(temp, index, index + 2,0x2808);
		index += 2;
		Utility.shortToByte(temp, index, index + 2,2);
		index += 2;
		Utility.shortToByte(temp, index, index + 2,this.resultCode);
		index += 2;
		
		
		// The layout is fixed: index ends at 10, body length 6 is patched into offsets 2–3, and
		// the 32-byte scratch buffer is trimmed to those 10 bytes.
		int vseTotalLength = index - 4;
		int dataLength = index;
		Utility.shortToByte(temp, 2, 4, vseTotalLength);
		byte[] target = new byte[dataLength];
		System.arraycopy(temp, 0, target, 0, dataLength);
		return target;
	}

}
