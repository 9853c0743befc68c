package dorberix.verbnox;

/**
 * Returned by getMessages; level and text come from the native library.
 */
public class VerbnoxMessage {
    public int level;
    public MetaInfo metaInfo;
    public String text;
}
