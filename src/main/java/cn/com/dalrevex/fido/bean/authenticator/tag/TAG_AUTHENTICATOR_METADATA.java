package cn.com.dalrevex.fido.bean.authenticator.tag;

/**
 * 验证器元数据：GetInfo 中 0x2809 的 15 字节值（类型、最大 keyHandle 数、用户校验方式、密钥保护、
 * 匹配器保护、tcDisplay、签名算法）。
 */
public class TAG_AUTHENTICATOR_METADATA {
    public short authenticatorType;
    public byte maxKeyHandles;
    /**
     * Read from a 4-byte field, of which only the low 16 bits are kept.
     */
    public short userVerification;
    public short keyProtection;
    public short matcherProtection;
    public short tcDisplay;
    public short authenticationAlg;
}
