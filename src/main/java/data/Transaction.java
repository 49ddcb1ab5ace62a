/*
 * Immutable value for one history row. All fields are fixed in the constructor and read directly,
 * for example by TransactionAdapter.
 */
package data;

/**
 * One row of the transaction history; type is the filter it was loaded under (AddMoney,
 * MatchEntry or Withdraw).
 */
public final class Transaction {
    /**
     * A whole number with no fractional part; TransactionAdapter shows 500 as BDT 500.
     */
    public final int amount;
    public final String date;
    public final String status;
    public final String method;
    public final String txnId;
    public final String type;
    /**
     * TransactionAdapter calls isEmpty on this field, so pass an empty string rather than null
     * when there is no number.
     */
    public final String mobileNumber;

    public Transaction(int amount, String date, String status, String method, String txnId, String type, String mobileNumber) {
        this.amount = amount;
        this.date = date;
        this.status = status;
        this.method = method;
        this.txnId = txnId;
        this.type = type;
        this.mobileNumber = mobileNumber;
    }
}
