/*
 * Input for a diff calculation: text, a document id, and isTexMerge, false by default.
 */
package dorberix.verbtexpro.backend.model;

public class CalculateDiffData {

	public boolean isTexMerge;
	public String text;
	public long document;
	public CalculateDiffData() {
		isTexMerge = false;
		text = null;
		document = 0;
	}
}
