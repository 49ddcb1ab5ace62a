package app.data;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One row of payment settings. All text columns may be null. An id of 0 marks an unsaved row whose
 * id the database assigns on insert.
 */
@Entity(tableName = "payment")
public class PaymentEntity {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String bkash;

    public String nagad;

    public String rocket;

    public String addmoney;

    public String roomid;

    public String matchjoin;

    public PaymentEntity(String bkash, String nagad, String rocket, String addmoney, String roomid, String matchjoin) {
        this.bkash = bkash;
        this.nagad = nagad;
        this.rocket = rocket;
        this.addmoney = addmoney;
        this.roomid = roomid;
        this.matchjoin = matchjoin;
    }
}
