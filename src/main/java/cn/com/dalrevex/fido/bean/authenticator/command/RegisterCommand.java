package cn.com.dalrevex.fido.bean.authenticator.command;

import cn.com.dalrevex.fido.bean.authenticator.tag.TAG_EXTENSION;
import cn.com.dalrevex.fido.bean.authenticator.tag.TlvOutput;
import cn.com.dalrevex.fido.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * UAF命令支持类：
 * 注册指令 cmd = 0x3402
 */
public final class RegisterCommand extends BaseRequest {
	public byte authenticatorIndex;
	public String appID;// 0x2804
	public byte[] finalChallenge;// 0x2E0A
	public String userName;// 0x2806
	public short attestationType;// 0x2807
	public String khAccessToken;// 0x2805
	public List<TAG_EXTENSION> extensions = new ArrayList<TAG_EXTENSION>();// 0x3E11

	public RegisterCommand() {
		this.cmd = 0x3402;
	}

	/**
	 * Reads the fields serialize writes, in any order. A field whose length runs past the end
	 * stops parsing and keeps what was read; extensions is never null.
	 */
	@Override
	public final void deserialize(byte[] data) {
		super.deserialize(data);
		// Cleared first, so a second deserialize does not add to earlier extensions.
		extensions = new ArrayList<TAG_EXTENSION>();
		int index = 4;// 跳过CMD和长度
		// Each field needs a 4-byte tag and length header. A shorter tail is ignored, and unknown
		// tags are skipped by their length.
		while (data.length - index >= 4) {
			int tag = Utility.byteToShort(data, index, index += 2);
			int length = Utility.byteToShort(data, index, index += 2);
			if (length > data.length - index) {
				return;
			}
			int start = index;
			index += length;
			// An empty index value leaves authenticatorIndex as it was.
			if (0x280D == tag && length > 0) {
				this.authenticatorIndex = data[start];
			} else if (0x2804 == tag) {
				this.appID = Utility.byteToStr(data, start, index);
			} else if (0x2E0A == tag) {
				this.finalChallenge = Arrays.copyOfRange(data, start, index);
			} else if (0x2806 == tag) {
				this.userName = Utility.byteToStr(data, start, index);
			} else if (0x2807 == tag) {
				this.attestationType = (short) Utility.byteToShort(data, start, start + 2);
			} else if (0x2805 == tag) {
				this.khAccessToken = Utility.byteToStr(data, start, index);
			} else if (0x3E11 == tag) {
				TAG_EXTENSION extension = new TAG_EXTENSION();
				extension.parse(Arrays.copyOfRange(data, start, index));
				extensions.add(extension);
			}
		}
	}

	/**
	 * cmd, length, then index, appID, final challenge, user name, attestation type, access token
	 * and the extensions; empty text fields are left out.
	 */
	@Override
	public final byte[] serialize() {
		// The index is always written first, as a one-byte 0x280D field.
		TlvOutput out = new TlvOutput().put(0x280D, new byte[] {authenticatorIndex}).put(0x2804, appID);
		if (finalChallenge != null) {
			out.put(0x2E0A, finalChallenge);
		}
		out.put(0x2806, userName).put(0x2807, TlvOutput.le(attestationType, 2)).put(0x2805, khAccessToken);
		if (extensions != null) {
			for (TAG_EXTENSION extension : extensions) {
				// Written raw because extension.serialize() already carries its 0x3E11 header,
				// while deserialize hands parse only the value.
				out.raw(extension.serialize());
			}
		}
		return out.toTlv(cmd);
	}
}
