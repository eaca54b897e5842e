package cn.com.dalrevex.fido.bean.authenticator.tag;

import java.io.Serializable;

/**
 * One user name and its key handle (0x3802), listed in a SignResponse when several keys match.
 */
public class TAG_USERNAME_AND_KEYHANDLE implements Serializable {
    /**
     * Changing this breaks reading instances serialized with the current value.
     */
    private static final long serialVersionUID = 1L;

    public String userName;
    public String keyHandle;
}
