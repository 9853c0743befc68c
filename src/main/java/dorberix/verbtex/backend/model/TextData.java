/*
 * One text file: a string id, its content and a long timestamp that is 0 when unset.
 */
package dorberix.verbtex.backend.model;

public class TextData {

    public String id = null;
    public String text = null;
    public long timestamp = 0L;

}
