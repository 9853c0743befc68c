package dorberix.verbnox;

/**
 * Returned by getMessages; level (0 Info, 1 Warn, 2 Error) and text come from the engine.
 */
public class VerbnoxMessage {
    public int level;
    public MetaInfo metaInfo;
    public String text;
}
