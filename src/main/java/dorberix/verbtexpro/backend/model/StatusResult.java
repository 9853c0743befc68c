/*
 * Base of the model result classes, holding a status string that is null initially.
 */
package dorberix.verbtexpro.backend.model;

public class StatusResult {
	
	public String status;
	
	public StatusResult() {
		status = null;
	}

}
