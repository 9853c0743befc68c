/*
 * Parsed table row whose columns hold the items split at each ampersand; an hline row has no
 * columns.
 */
package dorberix.verbnox.generator.tabular;

import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.parser.ParseItem;

public class Row
{
	public boolean isHorizontalLine = false;
	public List<List<ParseItem>> columns = new ArrayList<List<ParseItem>>();
}
