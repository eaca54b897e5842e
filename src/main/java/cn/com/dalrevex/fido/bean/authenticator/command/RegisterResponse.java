/*
 * Converts a register command response to and from bytes. The layout is a 2-byte command code, a
 * 2-byte length of everything after those four bytes, then tag-length-value fields for status,
 * assertion and key handle. deserialize walks these fields in that fixed order and leaves any
 * absent field at its current value. serialize writes them in the same order and fills in the
 * length last.
 */
package cn.com.dalrevex.fido.bean.authenticator.command;

import cn.com.dalrevex.fido.util.Utility;
import cn.com.dalrevex.fido.util.CodecUtils;

import java.io.Serializable;

public class RegisterResponse extends BaseResponse implements Serializable {

	private static final long serialVersionUID = -2920292398804218187L;

	/**
     * 指令码
     */
    public short cmd = 13826;
    
    public short statusCode = 0;
    
    public byte[] assertion;
    
    public String keyHandle;
    
    @Override
    public final void deserialize(byte[] bytes) {
        int pos = 0;
        
        //cmd
        this.cmd = (short) Utility.byteToShort(bytes, pos, pos + 2);
        pos += 2;

        //dataLen
        Utility.byteToShort(bytes, pos, pos + 2);
        pos += 2;

        int intLem;
        //statusCode: tag, length, value; a missing tag consumes nothing
        if (pos + 6 <= bytes.length && 10248 == Utility.byteToShort(bytes, pos, pos + 2)) {
            // The value is read after its tag and length and is assumed to be 2 bytes, so exactly
            // six bytes are consumed.
            statusCode =  (short) Utility.byteToShort(bytes, pos + 4, pos + 6);
            pos += 6;
        }
        
        //assertion
        if (pos + 4 <= bytes.length && 10255 == Utility.byteToShort(bytes, pos, pos + 2)) {
            intLem = Utility.byteToShort(bytes, pos + 2, pos + 4);
            pos += 4;
            // A negative or overlong declared length stops parsing here, leaving assertion and
            // keyHandle unchanged instead of reading past the array end.
            if (intLem < 0 || intLem > bytes.length - pos) {
                return;
            }
            assertion = new byte[intLem];
            System.arraycopy(bytes, pos, assertion, 0, intLem);
            pos += intLem;
        } 
        
        //keyHandle
        if (pos + 4 <= bytes.length && 10241 == Utility.byteToShort(bytes, pos, pos + 2)) {
            intLem = Utility.byteToShort(bytes, pos + 2, pos + 4);
            pos += 4;
            // Same bounds check; on failure keyHandle keeps its previous value.
            if (intLem < 0 || intLem > bytes.length - pos) {
                return;
            }
            keyHandle = Utility.byteToStr(bytes, pos, pos + intLem);
        }
    }   
    
    @Override
    public final byte[] serialize() {
        int pos = 0;
        // Scratch buffer; the result is trimmed to the bytes actually written.
        byte[] data = new byte[20480];    
        int intLem = 0;
        
        // cmd
        Utility.shortToByte(data, pos, pos + 2, this.cmd);
        pos += 2;
        
        // dataLen, written at the end
        pos += 2;
        
        // statusCode
        Utility.shortToByte(data, pos, pos + 2, 10248);
        pos += 2;
        // Status is always written with a fixed length of 2, even when it is zero.
        Utility.shortToByte(data, pos, pos + 2, 2);
        pos += 2;
        Utility.shortToByte(data, pos, pos + 2, this.statusCode);
        pos += 2;
        
        //assertion
        if (assertion != null && assertion.length > 0) {
            Utility.shortToByte(data, pos, pos + 2, 10255);
            pos += 2;
            Utility.shortToByte(data, pos, pos + 2, assertion.length);
            pos += 2;
            System.arraycopy(assertion, 0, data, pos, assertion.length);
            pos += assertion.length;
        }

        //keyHandle
        if (CodecUtils.isNotEmpty(keyHandle)) {
            Utility.shortToByte(data, pos, pos + 2, 10241);
            pos += 2;
            // The length counts bytes in the platform default charset, not characters.
            intLem = keyHandle.getBytes().length;
            Utility.shortToByte(data, pos, pos + 2, intLem);
            pos += 2;
            Utility.strToByte(data, pos, pos + intLem, keyHandle);
            pos += intLem;
        }
 
        intLem = pos;
        // The length excludes the 4-byte header. A response with only status ends at pos 10,
        // giving 6; adding a 32-byte assertion ends at 46, giving 42.
        Utility.shortToByte(data, 2, 4, intLem - 4);  

        byte[] finalData = new byte[intLem];
        System.arraycopy(data, 0, finalData, 0, intLem);

        return finalData;
    }
}
