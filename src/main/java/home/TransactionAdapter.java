/*
 * Binds each Transaction into an item_transaction row. It adds the BDT and TxnID labels as text
 * and hides the mobile line when the number is empty.
 */
package home;

import com.velbeto.extremetour.R;

import data.Transaction;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * One row per history entry. The list is kept by reference, so the caller must notify this adapter
 * after changing it.
 */
public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {

    public List<Transaction> transactions;

    /**
     * Keeps the given list itself. A null list fails at the first getItemCount.
     */
    public TransactionAdapter(List<Transaction> transactionList) {
        this.transactions = transactionList;
    }

    @NonNull
    @Override
    public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_transaction, parent, false);
        return new TransactionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position) {
        Transaction transaction = transactions.get(position);

        // Every field is set on every bind because row views are reused; a field left out would
        // still show the previous row's value.
        holder.method.setText(transaction.method);
        // Example: amount 500 is shown as BDT 500, and txnId AB12 as TxnID: AB12.
        holder.amount.setText("BDT " + transaction.amount);
        holder.txnId.setText("TxnID: " + transaction.txnId);
        // Match entries carry no mobile number.
        holder.mobile.setText(transaction.mobileNumber);
        // Visibility is set both ways because a recycled row hidden for one entry must become
        // visible for the next. A null mobileNumber throws here.
        holder.mobile.setVisibility(transaction.mobileNumber.isEmpty() ? View.GONE : View.VISIBLE);
        holder.date.setText(transaction.date);
        holder.status.setText(transaction.status);
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    /**
     * An inner class, so each holder keeps a reference to the adapter that created it. It looks up
     * its six text views once.
     */
    public class TransactionViewHolder extends RecyclerView.ViewHolder {
        public TextView method;
        public TextView amount;
        public TextView txnId;
        public TextView mobile;
        public TextView date;
        public TextView status;

        public TransactionViewHolder(@NonNull View itemView) {
            super(itemView);
            method = itemView.findViewById(R.id.transaction_method);
            amount = itemView.findViewById(R.id.transaction_amount);
            txnId = itemView.findViewById(R.id.transaction_txn_id);
            mobile = itemView.findViewById(R.id.transaction_mobile);
            date = itemView.findViewById(R.id.transaction_date);
            status = itemView.findViewById(R.id.transaction_status);
        }
    }
}
