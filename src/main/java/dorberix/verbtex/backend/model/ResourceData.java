package dorberix.verbtex.backend.model;

/**
 * A server resource (project, document or user) with its id, name and timestamp.
 */
public class ResourceData {
    private long id = 0L;
    private String name = null;
    private long timestamp = 0L;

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
