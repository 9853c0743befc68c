package dorberix.verbtex.backend.model;

/**
 * A document whose save conflicted with a newer server version.
 */
public class MergeConflictData {
    private long id;
    private String name;
    private long timestamp;

    public MergeConflictData(long id, String name, long timestamp) {
        this.id = id;
        this.name = name;
        this.timestamp = timestamp;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
