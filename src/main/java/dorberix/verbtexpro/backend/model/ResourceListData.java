/*
 * Query fields selecting resources by project and type, both plain strings.
 */
package dorberix.verbtexpro.backend.model;

public class ResourceListData {
	
	public String project;
	public String type;
	
	public ResourceListData() {
		project = null;
		type = null;
	}

}
