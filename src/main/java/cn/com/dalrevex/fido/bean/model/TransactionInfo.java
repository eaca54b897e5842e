/*
 * Groups a title, description and tag strings with a list of Transaction objects.
 */
package cn.com.dalrevex.fido.bean.model;

import cn.com.dalrevex.fido.bean.Transaction;

import java.util.List;

public final class TransactionInfo {
    public String title;

    public List<String> tags;

    public String description;

    public List<Transaction> transactions;
}
