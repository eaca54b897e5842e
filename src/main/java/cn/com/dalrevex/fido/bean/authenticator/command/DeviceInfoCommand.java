/*
 * Builds and parses the 0x3404 request that carries a flags byte and up to four optional text
 * fields, each as a tag–length–value entry after a four-byte header of command code and body
 * length. serialize always emits the flags entry and only the non-blank strings, then back-fills
 * the body length. deserialize expects the entries in the same fixed order: flags, label, title,
 * subtitle, extension id.
 */
package cn.com.dalrevex.fido.bean.authenticator.command;

import cn.com.dalrevex.fido.util.CodecUtils;
import cn.com.dalrevex.fido.util.Utility;

/**
 * UAF命令支持类：
 * 验证器信息
 */
public final class DeviceInfoCommand extends BaseRequest {
	private short commandCode;
	public byte flags;
	public String label;// 0x2804
	public String title;// 0x2E09
	public String subtitle;// 0x2805
	public String extensionId;// 0x2812
	

	public DeviceInfoCommand() {
		this.commandCode = 0x3404;
		this.flags = 0x00;
	}

	@Override
	public final void deserialize(byte[] data) {
		int index = 0;
		this.commandCode = (short) Utility.byteToShort(data,index, index+2);
		index += 4;//跳过数据长度
		int tag = Utility.byteToShort(data, index, index+2);
		int length =0;
		// The flags entry is taken to hold one byte; its length field is skipped rather than read.
		if(0x280D == tag){
			index += 2;//跳过TAG
			index += 2;//跳过LENGTH
		// 值
			this.flags = data[index];
			index++;
		}
		
		// Each optional tag is tested at the current offset, and when it is absent the offset
		// stays put, so the next tag is checked at the same place. An entry arriving out of order
		// is therefore never read and its field keeps its old value.
		tag = Utility.byteToShort(data, index, index+2);
		if(0x2804 == tag){
			index += 2;//跳过TAG
			length = Utility.byteToShort(data, index, index+2);
		// Length
			index += 2;//跳过LENGTH
			// The length is a byte count, so the string is decoded from exactly that many bytes.
			this.label = Utility.byteToStr(data, index, index+length);
			index += length;
		}
	
		tag = Utility.byteToShort(data, index, index+2);
		if(0x2E09 == tag){
			index += 2;//跳过TAG
			length = Utility.byteToShort(data, index, index+2);
		// Length
			index += 2;//跳过LENGTH
			this.title = Utility.byteToStr(data, index, index+length);
			index += length;
		}
		
		tag = Utility.byteToShort(data, index, index+2);
		if(0x2805 == tag){
			index += 2;//跳过TAG
			length = Utility.byteToShort(data, index, index+2);
		// Length
			index += 2;//跳过LENGTH
			this.subtitle = Utility.byteToStr(data, index, index+length);
			index += length;
		}
		
		tag = Utility.byteToShort(data, index, index+2);
		if(0x2812 == tag){
			index += 2;//跳过TAG
			length = Utility.byteToShort(data, index, index+2);
		// Length
			index += 2;//跳过LENGTH
			this.extensionId = Utility.byteToStr(data, index, index+length);
		}
	
		
		
	}

	@Override
	public final byte[] serialize() {
		// The message must fit in 2048 bytes: the strings' encoded bytes plus at most 25 bytes of
		// header, flags entry and string tags and lengths.
		byte[] temp = new byte[1024*2];
		int index = 0;// 用来计算长度
		/**
		 * UAFV1BASICCOMMAND
		 */
		Utility.shortToByte(temp, index, index + 2,this.commandCode);
		index += 4;//跳过长度，随之后实际长度变化

		/*
		 * flags
		 */
		Utility.shortToByte(temp, index, index + 2,0x280D);
		index += 2;
		Utility.shortToByte(temp, index, index + 2,1);// flag 1字节
		index += 2;
		// 值
		temp[index] = this.flags;
		index++;
		
		/*
		 * label
		 */
		if(CodecUtils.isNotBlank(this.label))
			{
		Utility.shortToByte(temp, index, index + 2,0x2804);
		index += 2;
		// getBytes() uses the platform default charset, so the length counts encoded bytes rather
		// than characters; the same holds for the other three strings.
		int labelTotalLength = this.label.getBytes().length;
		Utility.shortToByte(temp, index, index + 2,labelTotalLength);
		index += 2;
		Utility.strToByte(temp, index, index + labelTotalLength, this.label);
		index += labelTotalLength;
			}
		
		/*
		 * title
		 */
		if(CodecUtils.isNotBlank(this.title))
			{
		Utility.shortToByte(temp, index, index + 2,0x2E09);
		index += 2;
		int titleTotalLength = this.title.getBytes().length;
		Utility.shortToByte(temp, index, index + 2,titleTotalLength);
		index += 2;
		Utility.strToByte(temp, index, index + titleTotalLength, this.title);
		index += titleTotalLength;
			}
		
		
		/*
		 * subtitle
		 */
		if(CodecUtils.isNotBlank(this.subtitle))
			{
		Utility.shortToByte(temp, index, index + 2,0x2805);
		index += 2;
		int subtitleTotalLength = this.subtitle.getBytes().length;
		Utility.shortToByte(temp, index, index + 2,subtitleTotalLength);
		index += 2;
		Utility.strToByte(temp, index, index + subtitleTotalLength, this.subtitle);
		index += subtitleTotalLength;
			}
		
		
		/*
		 * extensionId
		 */
		if(CodecUtils.isNotBlank(this.extensionId))
			{
		Utility.shortToByte(temp, index, index + 2,0x2812);
		index += 2;
		int extensionIdTotalLength = this.extensionId.getBytes().length;
		Utility.shortToByte(temp, index, index + 2,extensionIdTotalLength);
		index += 2;
		Utility.strToByte(temp, index, index + extensionIdTotalLength, this.extensionId);
		index += extensionIdTotalLength;
			}
		
		
		
		// Example: flags plus a two-byte label leave index at 4 + 5 + 6 = 15, so 11 is written as
		// the body length and 15 bytes are returned.
		int vseTotalLength = index - 4;
		int dataLength = index;
		Utility.shortToByte(temp, 2, 4, vseTotalLength);

		byte[] target = new byte[dataLength];
		System.arraycopy(temp, 0, target, 0, dataLength);
		return target;
	}
}
