package dorberix.verbnox.generator.tabular;

/**
 * One entry of a tabular format string: either a vertical line or a content column.
 */
public class ColumnDef
{
	public float width;
	/**
	 * Set only when a width block follows the column letter; width then holds that number.
	 */
	public boolean isFixedWidth = false;

	public boolean isVerticalLine = false; //If row is vertical line '|' -> Column is a vertical line
	public char position; //l = left, r = right, c = center, p = fixed width

	public ColumnDef(char position_)
	{
		position = position_;
	}

	public ColumnDef(boolean isVerticalLine_)
	{
		isVerticalLine = isVerticalLine_;
	}
}
