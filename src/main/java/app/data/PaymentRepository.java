/*
 * Wraps PaymentDao. Reads come back as LiveData, which Room fills in the background.
 */
package app.data;

import androidx.lifecycle.LiveData;

/**
 * The stored payment instructions. The writes block, so callers run them off the main thread.
 */
public final class PaymentRepository {

    public final PaymentDao paymentDao;

    public PaymentRepository(PaymentDao paymentDao) {
        this.paymentDao = paymentDao;
    }

    public final LiveData<PaymentEntity> getApi() {
        return paymentDao.getApi();
    }

    public final void deleteAll() {
        paymentDao.deleteAll();
    }

    /**
     * Callers pair this with deleteAll, which keeps the single row that getApi reads.
     */
    public final void insert(PaymentEntity payment) {
        paymentDao.insertPayment(payment);
    }
}
