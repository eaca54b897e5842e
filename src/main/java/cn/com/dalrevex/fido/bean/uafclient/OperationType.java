package cn.com.dalrevex.fido.bean.uafclient;

/**
 * The UAF operations; the names are the header "op" values.
 */
public enum OperationType {
    /**
     * Renaming a constant changes the op value it stands for.
     */
    Reg, Auth, Dereg
}
