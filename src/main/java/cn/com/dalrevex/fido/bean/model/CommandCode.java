/*
 * Enumerates the seven command kinds, from GetInfo through Commit, by name.
 */
package cn.com.dalrevex.fido.bean.model;

public enum CommandCode {
    GetInfo,
    Register,
    Authenticate,
    Deregister,
    GetRegistrations,
    OpenSettings,
    Commit;
}
