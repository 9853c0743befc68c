package dorberix.verbtex.service;

/**
 * Plain mutable counters that start at zero.
 */
public class SyncerProgress {
    // Indicates the total number of files eligible for syncing.
    public int total = 0;

    // Indicates the total number of files that have been synced.
    public int done = 0;
}
