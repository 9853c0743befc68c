/*
 * Immutable value that pairs a Type, which sorts a failed sync pass into one of five kinds, with a
 * free-text description; both are kept exactly as passed.
 */
package dorberix.verbtex.service;

/**
 * Error of a synchronization pass, shown to the user by DialogSyncerError.
 */
public class CloudSyncerError {

    public enum Type {
        General,
        NotLinked,
        InvalidAccessToken,
        Database,
        CloudStructure
    }

    private final Type type;
    private final String description;

    public CloudSyncerError(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public Type getType() {
        return type;
    }
}
