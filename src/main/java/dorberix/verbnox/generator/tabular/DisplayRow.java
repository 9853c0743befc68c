/*
 * Laid-out table row that processTabular builds from a parsed Row, with one display-item list per
 * column.
 */
package dorberix.verbnox.generator.tabular;

import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.generator.DisplayItem;

public class DisplayRow
{
	public boolean isHorizontalLine = false;
	public List<List<DisplayItem>> columns = new ArrayList<List<DisplayItem>>(); //Table row with several items
}
