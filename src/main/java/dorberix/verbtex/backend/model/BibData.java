/*
 * Pairs a bibliography entry id with its text; both start null.
 */
package dorberix.verbtex.backend.model;

public class BibData {
    public String id = null;
    public String text = null;
}
