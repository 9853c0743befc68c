package dorberix.verbnox.generator.tabular;

import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.pdf.Alignment;
import dorberix.verbnox.pdf.TableCellItem;

/**
 * Layout result of calculateTableInfo. The width includes a 16-unit gap per column, and the height
 * excludes horizontal-line rows.
 */
public class TableInfo
{
	public List<TableCellItem> tableCellItems = new ArrayList<TableCellItem>();
	public float[] widths; //Width of each column
	public boolean[] fixedWidth; //If column has a fixed width
	public int columnCount = 0; //Number of columns in tabular without |
	public float width = 0;
	public float height = 0;
	public Alignment alignment = Alignment.none;
}
