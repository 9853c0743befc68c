/*
 * Request holding a single document reference as a string, null by default.
 */
package dorberix.verbtex.backend.model;

public class TexTextData {
    public String document = null;

}
