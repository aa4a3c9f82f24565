/*
 * Keeps a room's player list, filled first from an HttpOperation's fields and then changed by
 * onUpdate events. rows has rowLimit + 1 slots of six-string rows: field 0 is the actor number as
 * text, 1 the username, 2 the status, then skill, user id and lobby in the order case 5 passes
 * them. The slot at index rowLimit is where moveToEnd parks a row; indexOfRow never looks there,
 * but getRowField does. Status values 1, 2 and 3 come from update codes 0, 1 and 2.
 */
package billiards;

import java.util.Hashtable;

public class PlayerTable {
    private final String clientTag;
    public int playerCount;
    public int rowLimit;
    public int lobbyId;
    public String title;
    public byte level;
    public byte state;
    private Session session;
    private String ownerId;
    static final Integer defaultCode;
    String[][] rows;
    /**
     * Scratch reference left pointing at the last row a lookup examined.
     */
    String[] currentRow;

    /**
     * level and state keep -1 and 1 unless the operation supplies them. The max-player count,
     * player count, player list and lobby must all be present, because they are unboxed or
     * dereferenced directly.
     */
    protected PlayerTable(final HttpOperation httpOperation, final Session session) {
        this.clientTag = "{Footprint.Client.Game}";
        this.level = -1;
        this.state = 1;
        this.ownerId = (String)httpOperation.getField(TransportCodec.KEY_OWNER);
        this.session = session;
        this.title = (String)httpOperation.getField(TransportCodec.KEY_TITLE);
        if (httpOperation.getField(TransportCodec.KEY_LEVEL) != null) {
            this.level = (Byte)httpOperation.getField(TransportCodec.KEY_LEVEL);
        }
        if (httpOperation.getField(TransportCodec.KEY_STATE) != null) {
            this.state = (Byte)httpOperation.getField(TransportCodec.KEY_STATE);
        }
        this.rowLimit = (Integer)httpOperation.getField(TransportCodec.KEY_MAX_PLAYERS);
        if (this.rowLimit < 0) {
            this.rowLimit = 0;
        }
        this.playerCount = (Integer)httpOperation.getField(TransportCodec.KEY_PLAYER_COUNT);
        final String[] players = (String[])httpOperation.getField(TransportCodec.KEY_PLAYERS);
        // The flat player list holds six strings per player; players beyond rowLimit and any
        // trailing partial group are ignored. Example: 14 strings with rowLimit 4 copies 2 rows.
        this.rows = new String[this.rowLimit + 1][];
        for (int n = Math.min(players.length / 6, this.rowLimit), i = 0; i < n; ++i) {
            this.rows[i] = new String[6];
            System.arraycopy(players, i * 6, this.rows[i], 0, 6);
        }
        this.lobbyId = (Integer)httpOperation.getField(TransportCodec.KEY_LOBBY);
        // Resets the active poll frequency to the base value whenever a table is built.
        TransportCodec.activePollFrequency = TransportCodec.pollFrequency;
    }

    public String getOwnerId() {
        return this.ownerId;
    }

    public String getUsername(final int actorNr) {
        return this.getRowField(actorNr, 1);
    }

    /**
     * Returns null for a field outside 0..5 or an unknown actor; it scans every slot, including
     * the parked one.
     */
    public final String getRowField(final int actorNr, final int field) {
        if (field > 5 || field < 0) {
            return null;
        }
        final String value = String.valueOf(actorNr);
        for (int i = 0; i < this.rows.length; ++i) {
            this.currentRow = this.rows[i];
            if (this.currentRow != null && value.equals(this.currentRow[0])) {
                return this.currentRow[field];
            }
        }
        return null;
    }

    /**
     * Scans only the first rowLimit slots, so a row parked by moveToEnd is no longer found here.
     */
    final int indexOfRow(final String value, final int field) {
        for (int i = 0; i < this.rowLimit; ++i) {
            this.currentRow = this.rows[i];
            if (this.currentRow != null && value.equals(this.currentRow[field])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fills the first empty slot, which can be the parked slot; the row is ignored when there is
     * no empty slot, or when it is null or shorter than six.
     */
    void addRow(final String[] row) {
        int slot;
        for (slot = 0; slot < this.rows.length && this.rows[slot] != null; ++slot) {}
        if (slot >= this.rows.length || row == null || row.length < 6) {
            return;
        }
        this.rows[slot] = new String[6];
        System.arraycopy(row, 0, this.rows[slot], 0, 6);
        System.out.println("playerAdd done");
    }

    /**
     * Sets status 3, moves the row into the parked slot, replacing any row already there, and
     * frees its old slot for addRow.
     */
    void moveToEnd(final Integer actorNr) {
        final int indexOfRow = this.indexOfRow(actorNr.toString(), 0);
        if (indexOfRow != -1) {
            this.rows[indexOfRow][2] = String.valueOf(3);
            this.rows[this.rowLimit] = this.rows[indexOfRow];
            this.rows[indexOfRow] = null;
        }
    }

    final void setStatus(final Integer actorNr, final int status) {
        final int indexOfRow = this.indexOfRow(actorNr.toString(), 0);
        if (indexOfRow != -1) {
            this.rows[indexOfRow][2] = String.valueOf(status);
        }
    }

    /**
     * ActorNr must be present for codes 0, 1, 2 and 5, which use it.
     */
    void onUpdate(final int code, final Hashtable values) {
        final Integer actorNr = (Integer)values.get("ActorNr");
        switch (code) {
            case 5: {
                String status = (String)values.get("Status");
                if (status == null) {
                    status = String.valueOf(1);
                }
                // A join for an actor already listed in any slot changes nothing; otherwise Skill
                // must be present for the toString call.
                if (this.getUsername(actorNr) != null) {
                    break;
                }
                this.addRow(new String[] { actorNr.toString(), (String)values.get("Username"), status, values.get("Skill").toString(), (String)values.get("UserID"), (String)values.get("Lobby") });
                break;
            }
            case 0: {
                this.setStatus(actorNr, 1);
                break;
            }
            case 1: {
                this.setStatus(actorNr, 2);
                break;
            }
            case 2: {
                // While the table state is 1, the player's row is parked; in any other state it
                // stays in place with status 3.
                if (this.state == 1) {
                    this.moveToEnd(actorNr);
                    break;
                }
                this.setStatus(actorNr, 3);
                break;
            }
            case 3: {
                this.state = 3;
                break;
            }
            case 4: {
                this.state = 2;
                break;
            }
            case 53: {
                // Each poll setting is applied only when it is non-negative, and all three keys
                // must be present.
                int setting;
                if ((setting = (Integer)values.get("PollFreq")) >= 0) {
                    TransportCodec.pollFrequency = setting;
                }
                if ((setting = (Integer)values.get("PollIdle")) >= 0) {
                    TransportCodec.pollIdle = setting;
                }
                if ((setting = (Integer)values.get("PollMult")) >= 0) {
                    TransportCodec.pollMultiplier = setting;
                    break;
                }
                break;
            }
        }
    }

    static {
        defaultCode = new Integer(15);
    }
}
