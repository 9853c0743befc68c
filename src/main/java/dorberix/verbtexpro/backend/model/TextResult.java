/*
 * Status result returning text together with a long timestamp, zero by default.
 */
package dorberix.verbtexpro.backend.model;

public class TextResult extends StatusResult {
	
	public String text;
	public long timestamp;
	
	public TextResult() {
		text = null;
		timestamp = 0L;
	}

}
