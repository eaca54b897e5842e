/*
 * Carries the reply to command 0x3601: a status code, a flags byte and a list of authenticator
 * descriptions. Both directions use the same layout after the four-byte header: status entry
 * 0x2808, flags entry 0x280E, then one 0x3811 block per authenticator. deserialize hands each
 * block's raw bytes to TAG_AUTHENTICATOR_INFO.deserialize. serialize writes each block's inner
 * entries itself, then patches the total length at offsets 2–3 once every block is in place.
 */
package cn.com.dalrevex.fido.bean.authenticator.command;

import cn.com.dalrevex.fido.bean.authenticator.PaletteEntry;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_AUTHENTICATOR_INFO;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_AUTHENTICATOR_METADATA;
import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_TC_DISPLAY_PNG_CHARACTERISTICS;
import cn.com.dalrevex.fido.util.CodecUtils;
import cn.com.dalrevex.fido.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * UAF命令支持类：
 * 验证器信息查询接口响应：cmd = 0x3601 响应
 */
public final class GetInfoResponse extends BaseResponse {

	private short commandCode;
	public short resultCode = 0x0000;
	public byte flags;
	/**
	 * deserialize fills this with one entry per non-empty 0x3811 block. serialize skips null
	 * entries, and writes an empty 0x3811 block when the list is null or empty.
	 */
	public List<TAG_AUTHENTICATOR_INFO> authenticatorInfos;

	public GetInfoResponse() {
		this.commandCode = 0x3601;
		this.resultCode = 0x0000;
		this.flags = 0x00;	
	}

	@Override
	public final void deserialize(byte[] data) {
		int index = 0; // 用来计算长度
		/** cmd **/
		this.commandCode = (short) Utility.byteToShort(data, index, index+2);
		index += 4;// 跳过长度，随之后实际长度变化
		
		/** STATUS_CODE **/
		int tag = Utility.byteToShort(data, index, index+2);
		// Status and flags are each optional on input. A missing tag leaves the field unchanged,
		// and the next tag is checked at the same offset.
		if (0x2808 == tag) {
			index += 2;// 跳过TAG
			index += 2;// 跳过LENGTH
			this.resultCode = (short) Utility.byteToShort(data, index, index+2);
			index += 2;
		}
		
		/** flags **/
		tag = Utility.byteToShort(data, index, index+2);
		if (0x280E == tag) {
			index += 2;// 跳过TAG
			index += 2;// 跳过LENGTH
			// The flags length field is taken to be 1 and is not read.
			this.flags = data[index];
			index++;
		}

		/** TAG_AUTHENTICATOR_INFO **/
		authenticatorInfos = new ArrayList<TAG_AUTHENTICATOR_INFO>();
		// Type
		int ainfoTag = Utility.byteToShort(data, index,
				index + 2);

		TAG_AUTHENTICATOR_INFO ainfo = null;
		// Type
		while (0x3811 == ainfoTag) {
			index += 2;
			// Length
			int ainfoTotalLength = Utility.byteToShort(data, index, index+2);
			index += 2;
			// A block claiming more bytes than remain stops parsing; entries already added stay in
			// the list.
			if (ainfoTotalLength > data.length - index) {
				return;
			}
			// A zero-length block, as serialize writes for an empty list, adds nothing. The offset
			// already sits past its tag and length, so the next tag is read straight away.
			if (ainfoTotalLength > 0) {
				// value
				// 获取TAG_AUTHENTICATOR_INFO的原始数据，再对每个TLV结构进行解析
				byte[] ainfoByte = new byte[ainfoTotalLength];
				System.arraycopy(data, index, ainfoByte, 0,
						ainfoByte.length);
				ainfo = new TAG_AUTHENTICATOR_INFO();
				ainfo.deserialize(ainfoByte);
				authenticatorInfos.add(ainfo);
				index += ainfoTotalLength;
				}
			ainfoTag = Utility.byteToShort(data, index, index + 2);
			}
	
								
	}

	@Override
	public final byte[] serialize() {
		// The whole reply must fit in 2048 bytes, and each authenticator's entries must fit in
		// their own 1024-byte buffer.
		byte[] temp = new byte[1024*2];
		int index = 0;// 用来计算实际长度
		/** UAFV1BASICCOMMAND **/
		Utility.shortToByte(temp, index, index + 2, this.commandCode);
		index += 4;// 跳过长度，随之后实际长度变化

		/** TAG_STATUS_CODE **/
		Utility.shortToByte(temp, index, index + 2,0x2808);
		index += 2;
		Utility.shortToByte(temp, index, index + 2, 2);
		index += 2;
		Utility.shortToByte(temp, index, index + 2, this.resultCode);
		index += 2;

		/** flags **/
		Utility.shortToByte(temp, index, index + 2,0x280E);
		index += 2;
		Utility.shortToByte(temp, index, index + 2, 1);// flag 1字节
		index += 2;
		// 值
		temp[index] = this.flags;
		index++;
	
		/** TAG_AUTHENTICATOR_INFO **/
		// 值
		if (CodecUtils.isNonEmptyList(authenticatorInfos)) {
			TAG_AUTHENTICATOR_INFO ainfo = null;
			for (int i = 0; i < authenticatorInfos.size(); i++) {
				ainfo = authenticatorInfos.get(i);
				if (ainfo != null) {
					byte[] ainfobyte = new byte[1024];
					int ndex = 0;
					int length = 0;
					/*
					 * 设备索引--字节
					 */
					Utility.shortToByte(ainfobyte, ndex, ndex + 2, 0x280D);
					ndex += 2;
					Utility.shortToByte(ainfobyte, ndex, ndex + 2, 1);
					ndex += 2;
					ainfobyte[ndex] = ainfo.authenticatorIndex;
					ndex++;

					/*
					 * 设备AAID--String
					 */
					if(CodecUtils.isNotBlank(ainfo.aaid))
						{
					Utility.shortToByte(ainfobyte, ndex, ndex + 2, 0x2E0B);
					ndex += 2;
					length = ainfo.aaid.getBytes().length;
					Utility.shortToByte(ainfobyte, ndex, ndex + 2, length);
					ndex += 2;
					Utility.strToByte(ainfobyte, ndex, ndex + length, ainfo.aaid);
					ndex += length;}

					/** TAG_AUTHENTICATOR_METADATA--对象 **/
					/*
					 * 设备类型信息 --对象
					 */
					TAG_AUTHENTICATOR_METADATA authenticatorMetadata = ainfo.authenticatorMetadata;
					// The metadata tag is written even when the metadata is null; in that case it
					// gets length zero and no value.
					Utility.shortToByte(ainfobyte, ndex, ndex + 2,0x2809);
					ndex += 2;
					if (authenticatorMetadata != null) {
						
						// The metadata fields are packed back to back without inner tags: type 2,
						// max key handles 1, user verification 4, key protection 2, matcher
						// protection 2, display 2 and algorithm 2, which is 15 bytes in all.
						byte[] metaByte = new byte[128];
						int mdex = 0; // 置零
						/*
						 * authenticator type --字节
						 */
						Utility.shortToByte(metaByte, mdex, mdex + 2,
								authenticatorMetadata.authenticatorType);
						mdex += 2;

						/*
						 * max keyHandles count--字节
						 */
						metaByte[mdex] = authenticatorMetadata.maxKeyHandles;
						mdex++;

						/*
						 * userVerification--整型
						 */
						Utility.intToByte(metaByte, mdex, mdex + 4,
								authenticatorMetadata.userVerification);
						mdex += 4;

						/*
						 * 密钥保护方式--短整型
						 */
						Utility.shortToByte(metaByte, mdex, mdex + 2,
								authenticatorMetadata.keyProtection);
						mdex += 2;

						/*
						 * 用户校验结果是否安全传输--短整型
						 */
						Utility.shortToByte(metaByte, mdex, mdex + 2,
								authenticatorMetadata.matcherProtection);
						mdex += 2;

						/*
						 * tcDisplay--短整型
						 */
						Utility.shortToByte(metaByte, mdex, mdex + 2,
								authenticatorMetadata.tcDisplay);
						mdex += 2;

						/*
						 * 支持的签名算法--
						 */
						Utility.shortToByte(metaByte, mdex, mdex + 2,
								authenticatorMetadata.authenticationAlg);
						mdex += 2;

						byte[] ownByte = new byte[mdex];
						System.arraycopy(metaByte, 0, ownByte, 0, mdex);
						Utility.shortToByte(ainfobyte, ndex, ndex + 2,
								ownByte.length);
						ndex += 2;
						System.arraycopy(ownByte, 0, ainfobyte, ndex,
								ownByte.length);
						ndex += ownByte.length;
					} else {
						Utility.shortToByte(ainfobyte, ndex, ndex + 2,0);
						ndex += 2;
					}
					
					/*
					 * TAG_TC_DISPLAY_CONTENT_TYPE
					 */
					if(CodecUtils.isNotBlank(ainfo.tcDisplayContentType))
						{
					Utility.shortToByte(ainfobyte, ndex, ndex + 2,0x280C);
					ndex += 2;
					length = ainfo.tcDisplayContentType.getBytes().length;
					Utility.shortToByte(ainfobyte, ndex, ndex + 2, length);
					ndex += 2;
					Utility.strToByte(ainfobyte, ndex, ndex + length, ainfo.tcDisplayContentType);
					ndex += length;
						}
					
					
					/*
					 * TAG_TC_DISPLAY_PNG_CHARACTERISTICS
					 */
					if(CodecUtils.isNonEmptyList(ainfo.tcDisplayPNGCharacteristics)){
					for (int j = 0; j < ainfo.tcDisplayPNGCharacteristics.size(); j++) {
						TAG_TC_DISPLAY_PNG_CHARACTERISTICS display = ainfo.tcDisplayPNGCharacteristics
								.get(j);
						if (display != null) {
							// Each PNG characteristics entry takes 13 fixed bytes (width 4, height
							// 4, five single bytes) plus 6 per palette entry. All of it goes into
							// this 48-byte buffer, which has room for five palette entries (13 + 5
							// × 6 = 43).
							byte[] oneByte = new byte[48];
							int odex = 0;
							/*
							 * width--INT
							 */
							Utility.intToByte(oneByte, odex, odex + 4, display.width);
							odex += 4;

							/*
							 * height -- INT
							 */
							Utility.intToByte(oneByte, odex, odex + 4,display.height);
							odex += 4;

							oneByte[odex] = display.bitDepth;
							odex++;

							oneByte[odex] = display.colorType;
							odex++;

							oneByte[odex] = display.compression;
							odex++;

							oneByte[odex] = display.filter;
							odex++;

							oneByte[odex] = display.interlace;
							odex++;
	
							// Palette entries are written in list order as red, green and blue,
							// two bytes each.
							if (display.plte != null && display.plte.size() > 0) {
								PaletteEntry plteEntry = null;
								for (int k = 0; k < display.plte.size(); k++) {
									plteEntry = display.plte.get(k);
									/*
									 * Red -- SHORT INT
									 */
									Utility.shortToByte(oneByte, odex, odex + 2,plteEntry.getRed());
									odex += 2;
									/*
									 * Green -- SHORT INT
									 */
									Utility.shortToByte(oneByte, odex, odex + 2,plteEntry.getGreen());
									odex += 2;
									/*
									 * Blue --SHORT INT
									 */
									Utility.shortToByte(oneByte, odex, odex + 2,plteEntry.getBlue());
									odex += 2;
								}
							}

							byte[] ownByte = new byte[odex];
							System.arraycopy(oneByte, 0, ownByte, 0, odex);
							/*
							 * TAG_TC_DISPLAY_PNG_CHARACTERISTICS
							 */
							Utility.shortToByte(ainfobyte, ndex, ndex + 2,0x280B);
							ndex += 2;
							Utility.shortToByte(ainfobyte, ndex, ndex + 2,odex);
							ndex += 2;
							System.arraycopy(ownByte, 0, ainfobyte, ndex, ownByte.length);
							ndex += ownByte.length; 
						}
					}
					}else{
						// With no PNG characteristics, one empty 0x280B entry is still written so
						// the tag is present.
						Utility.shortToByte(ainfobyte, ndex, ndex + 2,0x280B);
						ndex += 2;
						Utility.shortToByte(ainfobyte, ndex, ndex + 2,0);
						ndex += 2;
					}
					

					/*
					 * TAG_ASSERTION_SCHEME
					 */
					if(CodecUtils.isNotBlank(ainfo.assertionScheme))
						{
					Utility.shortToByte(ainfobyte, ndex, ndex + 2,0x280A);
					ndex += 2;
					length = ainfo.assertionScheme.getBytes().length;
					Utility.shortToByte(ainfobyte, ndex, ndex + 2, length);
					ndex += 2;
					Utility.strToByte(ainfobyte, ndex, ndex + length,
							ainfo.assertionScheme);
					ndex += length;}
				
					
					
					/*
					 * TAG_ATTESTATION_TYPE
					 */
					if (CodecUtils.isNonEmptyList(ainfo.attestationType)) {
						// Each attestation type becomes its own 0x2807 entry with a fixed two-byte
						// value, so a list of two types adds 12 bytes.
						for (int j = 0; j < ainfo.attestationType.size(); j++) {						
							Utility.shortToByte(ainfobyte, ndex, ndex + 2,0x2807);
							ndex += 2;
							Utility.shortToByte(ainfobyte, ndex, ndex + 2, 0x02);
							ndex += 2;
							Utility.shortToByte(ainfobyte, ndex, ndex + 2, ainfo.attestationType.get(j).shortValue());
							ndex += 2;
						}
					}
					
					/*
					 * TAG_SUPPORTED_EXTENSIONS
					 */
					if (CodecUtils.isNonEmptyList(ainfo.supportedExtensionID)) {
						// Each extension id likewise gets its own 0x2812 entry, with its encoded
						// byte length.
						for (int j = 0; j < ainfo.supportedExtensionID.size(); j++) {	
							Utility.shortToByte(ainfobyte, ndex, ndex + 2,0x2812);
							ndex += 2;
							String stringvalue = ainfo.supportedExtensionID.get(j);
							length = stringvalue.getBytes().length;
							Utility.shortToByte(ainfobyte, ndex, ndex + 2, length);
							ndex += 2;
							Utility.strToByte(ainfobyte, ndex, ndex + length,stringvalue);
							ndex += length;
						}
					}
					
					 
					byte[] oneAuthenticatorInfoByte = new byte[ndex];
					System.arraycopy(ainfobyte, 0, oneAuthenticatorInfoByte, 0,ndex);
					
					/*
					 * 追加多组设备信息
					 */
					Utility.shortToByte(temp, index, index + 2,0x3811);
					index += 2;
					Utility.shortToByte(temp, index, index + 2,ndex);
					index += 2;
					System.arraycopy(oneAuthenticatorInfoByte, 0, temp,index, ndex);
					index += ndex;
				}
			}
		}else{
			// An empty list still produces a 0x3811 tag with length 0, which deserialize reads and
			// skips.
			Utility.shortToByte(temp, index, index + 2, 0x3811);
			index += 2;
			Utility.shortToByte(temp, index, index + 2, 0x00);
			index += 2;
		}	

		// Example: one such minimal block after the 6-byte status and 5-byte flags entries gives
		// index 4 + 6 + 5 + 17 = 32, so the body length is 28.
		int vseTotalLength = index - 4;
		int dataLength = index;
		Utility.shortToByte(temp, 2, 4, vseTotalLength);
		
		byte[] target = new byte[dataLength];
		System.arraycopy(temp, 0, target, 0, dataLength);
		
		return target;
	}
	
}
