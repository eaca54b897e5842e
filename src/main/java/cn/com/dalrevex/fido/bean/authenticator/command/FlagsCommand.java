/*
 * Encodes and decodes the 0x3406 request, whose body is one flags entry: tag 0x280D, length 1,
 * then the single value byte.
 */
package cn.com.dalrevex.fido.bean.authenticator.command;

import cn.com.dalrevex.fido.util.Utility;

/**
 * UAF命令支持类：
 * cmd = 0x3406 请求
 */
public final class FlagsCommand extends BaseRequest {

	private short commandCode;
	public byte flags;

	public FlagsCommand() {
		this.commandCode = 0x3406;
		this.flags = 0x00;	
	}

	@Override
	public final void deserialize(byte[] data) {
		int index = 0; // 用来计算长度
		/** CommandCode **/
		this.commandCode = (short) Utility.byteToShort(data, index, index+2);
		index += 4;// 跳过长度
		int tag = Utility.byteToShort(data, index, index+2);
		// The flags length field is skipped, not read. A different tag leaves flags unchanged.
		if(0x280D == tag){
			index += 2;//跳过TAG
			index += 2;//跳过LENGTH
		// 值
			this.flags = data[index];
			index++;
		}
	}

	@Override
	public final byte[] serialize() {
		byte[] temp = new byte[32];
		int index = 0;// 用来计算长度
		/**
		 * UAFV1BASICCOMMAND
		 */
		Utility.shortToByte(temp, index, index + 2, this.commandCode);
		index += 4;

		/*
		 * flags
		 */
		Utility.shortToByte(temp, index, index + 2, 0x280D);
		index += 2;
		Utility.shortToByte(temp, index, index + 2, 1);// flag 1字节
		index += 2;
		// 值
		temp[index] = this.flags;
		index++;
		// Header 4 plus tag 2, length 2 and value 1 make 9 bytes, so the body length written at
		// offsets 2–3 is 5.
		int vseTotalLength = index - 4;
		int dataLength = index;
		
		Utility.shortToByte(temp, 2, 4, vseTotalLength);
		byte[] target = new byte[dataLength];
		System.arraycopy(temp, 0, target, 0, dataLength);
		return target;
	}

}
