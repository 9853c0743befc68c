/*
 * Status reply carrying the created project's id and name as strings.
 */
package dorberix.verbtex.backend.model;

public class CreateProjectResult extends StatusResult {
    public String newProjectId = null;
    public String newProjectName = null;

}
