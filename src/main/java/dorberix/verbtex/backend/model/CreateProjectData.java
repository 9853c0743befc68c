/*
 * Request fields for a new project: name and language, both null by default.
 */
package dorberix.verbtex.backend.model;

public class CreateProjectData {
    public String name = null;
    public String lang = null;
}
