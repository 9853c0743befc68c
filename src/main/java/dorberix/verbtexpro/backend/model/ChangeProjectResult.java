/*
 * Status result extended with a long timestamp that starts at zero.
 */
package dorberix.verbtexpro.backend.model;

public class ChangeProjectResult extends StatusResult {
	
	public long timestamp;
	
	public ChangeProjectResult() {
		timestamp = 0L;
	}

}
