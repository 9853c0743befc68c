/*
 * Request carrying a single project reference as a string, null by default.
 */
package dorberix.verbtex.backend.model;

public class ChangeProjectData {
    public String project = null;
}
