/*
 * Holds the reply to command 0x3603: a status code, a list of user name and key handle pairs, and
 * an opaque assertion. The layout is the four-byte header, status entry 0x2808, one 0x3802 block
 * per pair with optional 0x2806 name and 0x2801 key handle entries inside, then an optional 0x280F
 * assertion. serialize and deserialize follow the same order, and serialize back-fills both each
 * block's length and the overall body length.
 */
package cn.com.dalrevex.fido.bean.authenticator.command;

import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_USERNAME_AND_KEYHANDLE;
import cn.com.dalrevex.fido.util.CodecUtils;
import cn.com.dalrevex.fido.util.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * UAF命令支持类：
 * Sign响应信息 cmd = 0x3603 响应
 */
public class SignResponse extends BaseResponse implements Serializable {

	private static final long serialVersionUID = 7522446439331265752L;

	public short cmd = 0x3603;
	
	public short statusCode = 0x0000;

	public List<TAG_USERNAME_AND_KEYHANDLE> userNameAndKeyHandle;
	
	/**
	 * deserialize sets this only when a 0x280F entry follows the last block; serialize omits it
	 * when null or empty.
	 */
	public byte[] assertion;
	
	@Override
	public final void deserialize(byte[] data) {
		int index = 0;
		/** cmd **/
		cmd = (short) Utility.byteToShort(data, index, index + 2);
		index += 2;
		/** length **/
		int len = Utility.byteToShort(data, index, index + 2);
		index += 2;

		int tag = Utility.byteToShort(data, index, index + 2);
		if (0x2808 == tag) {
			index += 2;
			// 跳过LENGTH
			index += 2;
			this.statusCode = (short) Utility.byteToShort(data, index, index + 2);
			index += 2;
		}
		// 判断数据中是否存在多个Tag_Username_and_keyhandle
		userNameAndKeyHandle = new ArrayList<TAG_USERNAME_AND_KEYHANDLE>();
		int nextTag = Utility.byteToShort(data, index, index + 2);
		// Each pass reads one block. The offset advances by the block's declared length rather
		// than by what was parsed inside it, so unknown inner entries are passed over.
		while (0x3802 == nextTag) {
			TAG_USERNAME_AND_KEYHANDLE userNameAndKeyHandleTag = null;
			// type
			index += 2;
			len = Utility.byteToShort(data, index, index + 2);
			index += 2;
			// A negative or overlong length ends parsing early: pairs already added are kept and
			// assertion keeps its old value.
			if (len < 0 || len > data.length - index) {
				return;
			}

			byte[] userNameAndKeyHandleBuffer = new byte[len];
			System.arraycopy(data, index, userNameAndKeyHandleBuffer, 0,
					userNameAndKeyHandleBuffer.length);
			userNameAndKeyHandleTag = new TAG_USERNAME_AND_KEYHANDLE();
			// value
			int start = 0;
			int tempType = Utility.byteToShort(userNameAndKeyHandleBuffer,
					start, start + 2);
			// Name and key handle are both optional but must come in this order. The key handle
			// tag is looked for right after the name, or at the block start when there is no name.
			if (0x2806 == tempType) {
				start += 2;
				int tempLength = Utility.byteToShort(userNameAndKeyHandleBuffer,
						start, start + 2);
				start += 2;
				// On a bad inner length the half-built pair is dropped and parsing stops.
				if (tempLength < 0 || tempLength > userNameAndKeyHandleBuffer.length - start) {
					return;
				}

				userNameAndKeyHandleTag.userName = Utility.byteToStr(userNameAndKeyHandleBuffer,
	    				start, start + tempLength);
				start += tempLength;
			}
			int keyHandleType = Utility.byteToShort(userNameAndKeyHandleBuffer,
					start, start + 2);
			if (0x2801 == keyHandleType) {
				start += 2;
				int keyHandleLength = Utility.byteToShort(userNameAndKeyHandleBuffer,
						start, start + 2);
				start += 2;
				if (keyHandleLength < 0 || keyHandleLength > userNameAndKeyHandleBuffer.length - start) {
					return;
				}
				// The key handle is decoded as text, matching how serialize writes it with
				// strToByte.
				userNameAndKeyHandleTag.keyHandle = Utility.byteToStr(userNameAndKeyHandleBuffer,
	    				start, start + keyHandleLength);
			}
			userNameAndKeyHandle.add(userNameAndKeyHandleTag);
			index = len + index;
			nextTag = Utility.byteToShort(data, index, index + 2);
		}
		
		int assertionTag = Utility.byteToShort(data, index, index + 2);
		if (0x280F == assertionTag) {
			index += 2;
			len = Utility.byteToShort(data, index, index + 2);
			index += 2;
			if (len < 0 || len > data.length - index) {
				return;
			}
			this.assertion = new byte[len];
			System.arraycopy(data, index, assertion, 0, len);
		}
	}

	@Override
	public final byte[] serialize() {
		// The whole reply must fit in 8192 bytes, and each pair block must fit in 2048.
		byte[] temp = new byte[8192];
		int index = 0;
		Utility.shortToByte(temp, index, index + 2, this.cmd);
		index += 2;
		index += 2;

		/** TAG_STATUS_CODE **/
		Utility.shortToByte(temp, index, index + 2, 0x2808);
		index += 2;
		Utility.shortToByte(temp, index, index + 2, 2);
		index += 2;
		Utility.shortToByte(temp, index, index + 2, this.statusCode);
		index += 2;

		/** TAG_USERNAME_AND_KEYHANDLE **/
		if (CodecUtils.isNonEmptyList(userNameAndKeyHandle)) {
			TAG_USERNAME_AND_KEYHANDLE keyhandle = null;
			for (int i = 0; i < userNameAndKeyHandle.size(); i++) {
				keyhandle = userNameAndKeyHandle.get(i);
				if (keyhandle != null) {
					byte[] keyhandlebyte = new byte[2048];
					int ndex = 0;
					int userNameLength = 0;
					int keyHandleLength =0;
					Utility.shortToByte(keyhandlebyte, ndex, ndex + 2,
							0x3802);
					// The two bytes after the 0x3802 tag hold its length, which is filled in once
					// both optional entries are written.
					ndex += 4;// 跳过TAG和长度，长度最后设置
					
					if (CodecUtils.isNotBlank(keyhandle.userName)) {
						Utility.shortToByte(keyhandlebyte, ndex, ndex + 2,
								0x2806);
						ndex += 2;
						userNameLength = keyhandle.userName.getBytes().length;
						Utility.shortToByte(keyhandlebyte, ndex, ndex + 2,
								userNameLength);
						ndex += 2;
						Utility.strToByte(keyhandlebyte, ndex, ndex + userNameLength, keyhandle.userName);
						ndex += userNameLength;
					}
					
					if (CodecUtils.isNotBlank(keyhandle.keyHandle)) {
						Utility.shortToByte(keyhandlebyte, ndex, ndex + 2,
								0x2801);
						ndex += 2;
						keyHandleLength = keyhandle.keyHandle.getBytes().length;
						Utility.shortToByte(keyhandlebyte, ndex, ndex + 2,
								keyHandleLength);
						ndex += 2;
						Utility.strToByte(keyhandlebyte, ndex, ndex + keyHandleLength, keyhandle.keyHandle);
						ndex += keyHandleLength;
					}
					
					// Example: a one-byte name "u" and a two-byte key handle "kh" give ndex 4 + 5
					// + 6 = 15, so the block length is 11 and 15 bytes are appended.
					int vseTotalLength = ndex - 4;
					int dataLength = ndex;
					Utility.shortToByte(keyhandlebyte, 2, 4,
							vseTotalLength);
					byte[] ownByte = new byte[dataLength];
					System.arraycopy(keyhandlebyte, 0, ownByte, 0, dataLength);
					System.arraycopy(ownByte, 0, temp, index, dataLength);
					index += dataLength;
					
					
				}
				
			}
		}
		
		// A zero-length assertion is not written at all, so deserialize finds no 0x280F entry for
		// it.
		if (this.assertion != null && this.assertion.length > 0) {
			/** ASSERTION **/
			Utility.shortToByte(temp, index, index + 2, 0x280F);
			index += 2;
			Utility.shortToByte(temp, index, index + 2, this.assertion.length);
			index += 2;
			System.arraycopy(this.assertion, 0, temp, index, this.assertion.length);
			index += this.assertion.length;
		}

		// The body length excludes only the four header bytes; status alone gives index 10 and
		// length 6.
		int vseTotalLength = index - 4;
		int dataLength = index;
		Utility.shortToByte(temp, 2, 4, vseTotalLength);
		byte[] buffer = new byte[dataLength];
		System.arraycopy(temp, 0, buffer, 0, dataLength);

		return buffer;
	}
}
