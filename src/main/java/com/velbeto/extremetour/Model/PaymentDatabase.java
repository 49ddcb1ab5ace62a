/*
 * Room database of PaymentEntity rows, stored under payment_database. Callers reach it through one
 * PaymentRepository that wraps a PaymentDao_Impl bound to this database. getInstance comes first;
 * getPaymentRepository builds the repository lazily.
 */
package com.velbeto.extremetour.Model;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.data.PaymentDao_Impl;
import app.data.PaymentEntity;
import app.data.PaymentRepository;

@Database(entities = {PaymentEntity.class}, version = 1, exportSchema = false)
public abstract class PaymentDatabase extends RoomDatabase {

    public static volatile PaymentDatabase instance;

    public PaymentRepository paymentRepository;

    // Only the application context is handed to Room, so the process-wide instance never keeps an
    // Activity alive.
    public static PaymentDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (PaymentDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            PaymentDatabase.class, "payment_database").build();
                }
            }
        }
        return instance;
    }

    // Locks this instance, so callers racing on the first call share one repository and one DAO
    // instead of each creating their own.
    public synchronized PaymentRepository getPaymentRepository() {
        if (paymentRepository == null) {
            paymentRepository = new PaymentRepository(new PaymentDao_Impl(this));
        }
        return paymentRepository;
    }
}
