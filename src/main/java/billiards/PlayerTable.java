package billiards;

import java.util.Hashtable;

/**
 * Player rows use six string fields; field 0 is the actor number and field 2 is the status. The
 * extra row at index rowLimit holds a player who has left.
 */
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
    String[] currentRow;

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
        // A negative maximum is clamped to 0, which leaves only the spare row.
        this.rowLimit = (Integer)httpOperation.getField(TransportCodec.KEY_MAX_PLAYERS);
        if (this.rowLimit < 0) {
            this.rowLimit = 0;
        }
        this.playerCount = (Integer)httpOperation.getField(TransportCodec.KEY_PLAYER_COUNT);
        final String[] array = (String[])httpOperation.getField(TransportCodec.KEY_PLAYERS);
        this.rows = new String[this.rowLimit + 1][];
        // Copies no more than rowLimit complete six-field groups; extra data is ignored.
        for (int n = Math.min(array.length / 6, this.rowLimit), i = 0; i < n; ++i) {
            this.rows[i] = new String[6];
            System.arraycopy(array, i * 6, this.rows[i], 0, 6);
        }
        this.lobbyId = (Integer)httpOperation.getField(TransportCodec.KEY_LOBBY);
        TransportCodec.activePollFrequency = TransportCodec.pollFrequency;
    }

    public String getOwnerId() {
        return this.ownerId;
    }

    public String getUsername(final int n) {
        return this.getRowField(n, 1);
    }

    /**
     * Looks the row up by actor number in field 0, including the spare row. A field outside 0..5
     * returns null.
     */
    public final String getRowField(final int n, final int n2) {
        if (n2 > 5 || n2 < 0) {
            return null;
        }
        final String value = String.valueOf(n);
        for (int i = 0; i < this.rows.length; ++i) {
            this.currentRow = this.rows[i];
            if (this.currentRow != null && value.equals(this.currentRow[0])) {
                return this.currentRow[n2];
            }
        }
        return null;
    }

    /**
     * Searches only the first rowLimit rows and never the spare row.
     */
    final int indexOfRow(final String s, final int n) {
        for (int i = 0; i < this.rowLimit; ++i) {
            this.currentRow = this.rows[i];
            if (this.currentRow != null && s.equals(this.currentRow[n])) {
                return i;
            }
        }
        return -1;
    }

    void addRow(final String[] array) {
        int n;
        // Takes the first empty slot, which can be the spare row. Rows shorter than six fields are
        // ignored.
        for (n = 0; n < this.rows.length && this.rows[n] != null; ++n) {}
        if (n >= this.rows.length || array == null || array.length < 6) {
            return;
        }
        this.rows[n] = new String[6];
        System.arraycopy(array, 0, this.rows[n], 0, 6);
        System.out.println("playerAdd done");
    }

    void moveToEnd(final Integer n) {
        final int indexOfRow = this.indexOfRow(n.toString(), 0);
        if (indexOfRow != -1) {
            this.rows[indexOfRow][2] = String.valueOf(3);
            // The departed player overwrites any previous occupant of the spare row.
            this.rows[this.rowLimit] = this.rows[indexOfRow];
            this.rows[indexOfRow] = null;
        }
    }

    final void setStatus(final Integer n, final int n2) {
        final int indexOfRow = this.indexOfRow(n.toString(), 0);
        if (indexOfRow != -1) {
            this.rows[indexOfRow][2] = String.valueOf(n2);
        }
    }

    void onUpdate(final int n, final Hashtable hashtable) {
        final Integer n2 = (Integer)hashtable.get("ActorNr");
        switch (n) {
            case 5: {
                String s = (String)hashtable.get("Status");
                if (s == null) {
                    s = String.valueOf(1);
                }
                // Duplicate joins are ignored because getUsername finds the existing actor.
                if (this.getUsername(n2) != null) {
                    break;
                }
                this.addRow(new String[] { n2.toString(), (String)hashtable.get("Username"), s, hashtable.get("Skill").toString(), (String)hashtable.get("UserID"), (String)hashtable.get("Lobby") });
                break;
            }
            case 0: {
                this.setStatus(n2, 1);
                break;
            }
            case 1: {
                this.setStatus(n2, 2);
                break;
            }
            // Leaving while state is 1 moves the row to the spare slot; in other states it only
            // sets status 3.
            case 2: {
                if (this.state == 1) {
                    this.moveToEnd(n2);
                    break;
                }
                this.setStatus(n2, 3);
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
                int n3;
                // Negative values leave the current poll setting unchanged. A missing key throws
                // when it is unboxed.
                if ((n3 = (Integer)hashtable.get("PollFreq")) >= 0) {
                    TransportCodec.pollFrequency = n3;
                }
                if ((n3 = (Integer)hashtable.get("PollIdle")) >= 0) {
                    TransportCodec.pollIdle = n3;
                }
                if ((n3 = (Integer)hashtable.get("PollMult")) >= 0) {
                    TransportCodec.pollMultiplier = n3;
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
