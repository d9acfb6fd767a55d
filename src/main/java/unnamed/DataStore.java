/*
 * Keys each seat by the string "room,seat", so room 1 seat 2 is "1,2". Storing null removes the
 * entry, and getRecord then returns null for that empty seat.
 */
package unnamed;

import java.util.Hashtable;

/**
 * The seat records of the rooms: [0] is the key of the seated player in GameClient.playerInfo.
 */
public class DataStore {
    private final Hashtable records = new Hashtable();

    /**
     * The record of the seat, or null while the seat is empty.
     */
    public Object getRecord(final int room, final int seat) {
        return this.records.get(room + "," + seat);
    }

    public void setRecord(final int room, final int seat, final String[] record) {
        if (record == null) {
            this.records.remove(room + "," + seat);
        } else {
            this.records.put(room + "," + seat, record);
        }
    }
}
