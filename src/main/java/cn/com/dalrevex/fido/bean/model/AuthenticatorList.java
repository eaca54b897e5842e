/*
 * Wraps a list of AuthenticatorInfo records, one per described authenticator.
 */
package cn.com.dalrevex.fido.bean.model;

import java.util.List;

public final class AuthenticatorList {
    public List<AuthenticatorInfo> authenticators;
}
