/*
 * Status result holding ResourceData entries in a list that the constructor creates empty.
 */
package dorberix.verbtexpro.backend.model;

import java.util.ArrayList;
import java.util.List;

public class ResourceListResult extends StatusResult {
	
	public List<ResourceData> resources;
	
	public ResourceListResult() {
		resources = new ArrayList<ResourceData>();
	}

}
