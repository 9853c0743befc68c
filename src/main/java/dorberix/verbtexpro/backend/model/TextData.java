/*
 * One text entry: an id, its text and a long timestamp.
 */
package dorberix.verbtexpro.backend.model;

public class TextData {
	
	public String id;
	public String text;
	public long timestamp;
	
	public TextData() {
		id = null;
		text = null;
		timestamp = 0L;
	}
	
}
