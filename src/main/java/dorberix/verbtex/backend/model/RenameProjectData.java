/*
 * Rename request: a numeric project id plus the new name string.
 */
package dorberix.verbtex.backend.model;

public class RenameProjectData {
	
    public long id = 0L;
    public String name = null;
    
}
