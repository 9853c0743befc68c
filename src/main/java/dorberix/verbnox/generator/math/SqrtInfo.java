/*
 * Holds a width, a height and a list of display items, starting empty.
 */
package dorberix.verbnox.generator.math;

import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.generator.DisplayItem;

public class SqrtInfo
{
	public float width = 0;
	public float height = 0;
	public List<DisplayItem> items = new ArrayList<DisplayItem>();
}
