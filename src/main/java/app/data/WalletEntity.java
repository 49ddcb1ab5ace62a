package app.data;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "walletdb")
public class WalletEntity {
    /**
     * A value of 0 is stored as NULL by the insert's nullif, so SQLite assigns the key.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
    public int user_id;
    public String username;
    public int amountwon;
    public int balance;
    public int bonus;
    public int kill;
    public int paid;
    public int totalplayed;
    public int transaction;
    public int withdrawableamount;
    public int referer_id;

    public WalletEntity(int user_id, String username, int amountwon,
                  int balance, int bonus, int kill, int paid,
                  int totalplayed, int transaction,
                  int withdrawableamount, int referer_id) {
        this.user_id = user_id;
        this.username = username;
        this.amountwon = amountwon;
        this.balance = balance;
        this.bonus = bonus;
        this.kill = kill;
        this.paid = paid;
        this.totalplayed = totalplayed;
        this.transaction = transaction;
        this.withdrawableamount = withdrawableamount;
        this.referer_id = referer_id;
    }
}
