package app.data;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "support")
public class SupportEntity {
        /**
         * An id of 0 marks an unsaved row, and the insert lets SQLite assign the real id.
         */
        @PrimaryKey(autoGenerate = true)
        public int id;
        public String support_number;
        public SupportEntity(String support_number) {
                this.support_number = support_number;
        }
}
