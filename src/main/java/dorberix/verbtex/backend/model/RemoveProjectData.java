/*
 * Request naming a project by string id for removal; null by default.
 */
package dorberix.verbtex.backend.model;

public class RemoveProjectData {
    public String project = null;
}
