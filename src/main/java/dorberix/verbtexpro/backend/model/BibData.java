/*
 * Plain holder pairing an id with text, both null until assigned.
 */
package dorberix.verbtexpro.backend.model;

public class BibData {
	
	public String id;
	public String text;
	
	public BibData() {
		id = null;
		text = null;
	}

}
