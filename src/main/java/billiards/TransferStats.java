package billiards;

/** Traffic counters updated by HttpOperation. */
public class TransferStats {
    /**
     * Static, so the counts span every request of the run.
     */
    public static long lastSendTime;
    public static long bytesTransferred;
}
