/*
 * Registration request: the shared fields plus the user name to register.
 */
package cn.com.dalrevex.fido.bean.uafclient;

public class RegistrationRequest extends OperationRequest {
    private String username;

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
}
