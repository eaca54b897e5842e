/*
 * Authentication request: the header, challenge and policy inherited from OperationRequest, plus a
 * list of Transaction entries that is null until set.
 */
package cn.com.dalrevex.fido.bean.uafclient;

import cn.com.dalrevex.fido.bean.Transaction;

import java.util.List;

public class AuthenticationRequest extends OperationRequest {
    private List<Transaction> transaction;

    public List<Transaction> getTransaction() { return transaction; }
    public void setTransaction(List<Transaction> transaction) { this.transaction = transaction; }
}
