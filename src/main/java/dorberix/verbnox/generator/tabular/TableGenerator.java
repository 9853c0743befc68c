package dorberix.verbnox.generator.tabular;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.generator.DisplayItem;
import dorberix.verbnox.generator.DisplayItemFactory;
import dorberix.verbnox.generator.DisplayItemUtility;
import dorberix.verbnox.lexer.TokenType;
import dorberix.verbnox.parser.ArgInfo;
import dorberix.verbnox.parser.EnvUtility;
import dorberix.verbnox.parser.ParseItem;
import dorberix.verbnox.parser.ParseItemProcessor;
import dorberix.verbnox.parser.ParseItemUtility;
import dorberix.verbnox.parser.TextInfo;
import dorberix.verbnox.pdf.Line;
import dorberix.verbnox.pdf.LineHeightInfo;
import dorberix.verbnox.pdf.PaintUtility;
import dorberix.verbnox.pdf.PdfState;
import dorberix.verbnox.pdf.PdfUtility;
import dorberix.verbnox.pdf.RefInfo;
import dorberix.verbnox.pdf.TableCellItem;
import dorberix.verbnox.pdf.Word;
import dorberix.verbnox.utility.Injector;
import dorberix.verbnox.utility.NumberUnit;
import dorberix.verbnox.utility.NumberUtility;
import dorberix.verbnox.utility.VerbnoxMessage;

public class TableGenerator
{
	private final float PADDING_VERTICAL = 0;
	/**
	 * Used both as vertical space below each item and as the horizontal width of a whitespace gap
	 * between items.
	 */
	private final float PADDING_BOTTOM_CELL = 4;
	/**
	 * Advances only when a captioned table is numbered; reset() restarts it at 1.
	 */
	private int tableNumber = 1;
	private final DisplayItemUtility displayItemUtility;
	private final PaintUtility paintUtility;
	private final PdfUtility pdfUtility;

	public TableGenerator(DisplayItemUtility displayItemUtility_, PaintUtility paintUtility_, PdfUtility pdfUtility_)
	{
		displayItemUtility = displayItemUtility_;
		paintUtility = paintUtility_;
		pdfUtility = pdfUtility_;
	}

	/**
	 * Strips leading and trailing SPACE items in place, so the caller's list is changed. An empty
	 * list is left as it is.
	 */
	private static void trimSpaces(List<ParseItem> parseItems)
	{
		//Remove leading spaces
		List<ParseItem> removeSpaces = new ArrayList<ParseItem>();
		for (int i = 0; i < parseItems.size(); i++) {
			if (parseItems.get(i).type == TokenType.SPACE)
				removeSpaces.add(parseItems.get(i));
			else
				break;
		}
		parseItems.removeAll(removeSpaces);

		//Remove ending spaces
		removeSpaces = new ArrayList<ParseItem>();
		for (int i = parseItems.size() - 1; i >= 0; i--) {
			if (parseItems.get(i).type == TokenType.SPACE)
				removeSpaces.add(parseItems.get(i));
			else
				break;
		}
		parseItems.removeAll(removeSpaces);
	}

	/**
	 * Lays out the cells, horizontal bars and vertical bars of a tabular, then stores the result
	 * in tableOuter.table. Columns sit 16 units apart.
	 */
	public void calculateTableInfo(DisplayItem tableOuter)
	{
		TableInfo tableInfo = new TableInfo(); //New info set for current table
		for (int formatIndex = 0; formatIndex < tableOuter.columnDefs.size(); formatIndex++) {
			ColumnDef col = tableOuter.columnDefs.get(formatIndex);
			if (!col.isVerticalLine) {
				//Warn for unsupported position attributes
				if (col.position != 'l' && col.position != 'p')
					PdfState.messages.add(new VerbnoxMessage("Position '" + col.position + "' currently not supported.", VerbnoxMessage.Level.Warn, VerbnoxMessage.Location.TableGenerator));
				tableInfo.columnCount += 1;
			}
		}

		//Warn on empty column info since we do not know how to display table
		if (tableInfo.columnCount == 0) {
			PdfState.messages.add(new VerbnoxMessage("No columns available. Ignore table.", VerbnoxMessage.Level.Warn, VerbnoxMessage.Location.TableGenerator));
		}

		//Calculate column defs
		tableInfo.widths = new float[tableInfo.columnCount];
		tableInfo.fixedWidth = new boolean[tableInfo.columnCount];
		int columnIndex = 0;
		for (int formatIndex = 0; formatIndex < tableOuter.columnDefs.size(); formatIndex++) {
			ColumnDef col = tableOuter.columnDefs.get(formatIndex);
			if (!col.isVerticalLine) {
				tableInfo.widths[columnIndex] = col.width;
				tableInfo.fixedWidth[columnIndex] = col.isFixedWidth;
				columnIndex += 1;
			}
		}

		//Find longest width in all columns
		for (int r = 0; r < tableOuter.rows.size(); r++) {
			DisplayRow row = tableOuter.rows.get(r);
			for (int col = 0; col < row.columns.size(); col++) {
				float totalColWidth = 0;
				List<DisplayItem> displayItems = row.columns.get(col);
				for (int d = 0; d < displayItems.size(); d++) {
					DisplayItem displayItem = displayItems.get(d);
					// Each gap after an item counts 4 units. For example, items of width 20
					// (followed by whitespace) and 30 give 54.
					totalColWidth += displayItemUtility.getWidth(displayItem);
					if (displayItem.isNextWhitespace)
						totalColWidth += PADDING_BOTTOM_CELL;
				}

				//If not set to fixed column width
				if (col < tableInfo.fixedWidth.length && !tableInfo.fixedWidth[col] && totalColWidth > tableInfo.widths[col]) {
					tableInfo.widths[col] = totalColWidth;
				}
			}
		}

		//Determine total width of table
		float totalTableWidth = 0;
		for (float w : tableInfo.widths) {
			totalTableWidth += w;
		}

		//Start at top-left (0,0)
		float posX = 0;
		float posY = 0;

		for (int r = 0; r < tableOuter.rows.size(); r++) {
			DisplayRow row = tableOuter.rows.get(r);
			if (row.isHorizontalLine) {
				// The bar starts 8 units left of the origin and covers every column plus its
				// 16-unit gap. With widths 50 and 30 it spans -8 to 104.
				tableInfo.tableCellItems.add(new TableCellItem(TableCellItem.Type.Bar, posX - 8, posY, posX + tableInfo.widths.length * 16.0F + totalTableWidth - 8, posY, LineHeightInfo.empty()));
			} else {
				float rowMinHeight = 0; //Track higher items in row to proceed with next row
				//Row in table
				for (int col = 0; col < row.columns.size(); col++) {					
					//Calculate total column width
					float colWidth = 0;
					// The x offset is the sum of the earlier column widths plus 16 each. With
					// widths 50 and 30, column 1 starts at 66.
					for (int colIndex = 1; colIndex <= col && colIndex <= tableInfo.widths.length; colIndex++) {
						colWidth += tableInfo.widths[colIndex - 1] + 16;
					}
					
					Line currentColLine = new Line();
					float currentColHeight = posY; //Current height of column in multi line rows
					float lastColHeight = 0; //Last height increment in multiline rows. Needed for row calculation to add highest items
					float currentLineWidth = 0; //Length of line which did not exceed size
					List<DisplayItem> displayItems = row.columns.get(col); //Current column in DisplayItems available in current row of table
					for (int displayItemIndex = 0; displayItemIndex < displayItems.size(); displayItemIndex++) {
						DisplayItem displayItem = displayItems.get(displayItemIndex);
						Paint paint = paintUtility.getPaint(displayItem);
						float itemWidth = displayItemUtility.getWidth(displayItem);
						float itemHeight = displayItemUtility.getHeight(displayItem);
						float itemHeightPadding = displayItemUtility.getHeight(displayItem) + PADDING_BOTTOM_CELL;
						
						// Seeded from the first item with a positive height, plus padding. Items
						// of zero height leave it at 0, so the next item seeds it.
						if (lastColHeight == 0) {
							lastColHeight = displayItemUtility.getHeight(displayItem);
							if (lastColHeight > 0)
								lastColHeight += PADDING_BOTTOM_CELL;
						}
						
						//Increase row height if fixed width column 
						if (col < tableInfo.fixedWidth.length && tableInfo.fixedWidth[col]) {
							//If no more place left in fixed size column new line
							if (currentLineWidth + itemWidth > tableInfo.widths[col]) {
								tableInfo.tableCellItems.add(new TableCellItem(TableCellItem.Type.Line, currentColLine, colWidth - PdfState.pagePaddingLeft, currentColHeight - 2, 0, displayItemUtility.getLineHeight(new Line(currentColLine.words)))); //Track new row item
								currentColLine = new Line(); //Reset current line
								currentColHeight += itemHeightPadding;
								lastColHeight += itemHeightPadding;
								currentLineWidth = 0;
							}
							
							// For fixed columns the row height is the accumulated height of all
							// wrapped lines.
							if (rowMinHeight < lastColHeight) {
								rowMinHeight = lastColHeight;
							}
							
							//Advance width of current line
							currentLineWidth += itemWidth;
							if (displayItem.isNextWhitespace)
								currentLineWidth += PADDING_BOTTOM_CELL;
						} else if (rowMinHeight < itemHeightPadding) {
							//Increment global cell height if current item is the largest in current cell row 
							rowMinHeight = itemHeightPadding;
						}
						currentColLine.words.add(new Word(displayItem, itemWidth, itemHeight, paint));
					}
					
					//Add track item for current col 
					tableInfo.tableCellItems.add(new TableCellItem(TableCellItem.Type.Line, currentColLine, colWidth - PdfState.pagePaddingLeft, currentColHeight - 2, 0, displayItemUtility.getLineHeight(new Line(currentColLine.words))));
				}
				//Increase y position for next line
				posY += rowMinHeight;
				tableInfo.height += rowMinHeight;
			}
		}

		//Fill out vertical lines
		float posX2 = 0;
		int currentTableCol = 0;

		// Each bar sits 8 units left of the running x and spans the full table height. A trailing
		// bar after widths 50 and 30 lands at x = 104.
		for (int formatIndex = 0; formatIndex < tableOuter.columnDefs.size(); formatIndex++) {
			ColumnDef colDef = tableOuter.columnDefs.get(formatIndex);
			if (colDef.isVerticalLine) {
				tableInfo.tableCellItems.add(new TableCellItem(TableCellItem.Type.Bar, posX2 - 8, posY - tableInfo.height, posX2 - 8, posY, LineHeightInfo.empty()));
			} else {
				posX2 += tableInfo.widths[currentTableCol] + 16;
				currentTableCol += 1;
			}
		}

		//Set finished table information
		tableInfo.width = posX2;
		tableOuter.table = tableInfo;
	}

	//Convert \begin{table} block to display item. tableNumber and caption is set. Collect all items including \end{table} tabluar element will be processed separately!
	public int processTableBlock(List<ParseItem> parseItems, int parseStart, List<DisplayItem> displayItems, List<String> envNames)
	{
		ParseItemProcessor parseItemProcessor = Injector.inject(ParseItemProcessor.class);

		//Optionally show caption above table
		//\begin{table}[!htbp]
		List<DisplayItem> tableItems = new ArrayList<DisplayItem>();
		int i = 1; //index starts after \begin{table}
		while (parseStart + i < parseItems.size()) {
			ParseItem parseItem = parseItems.get(parseStart + i);
			// Only commands are processed. Other items between them are passed over by the step at
			// the end of the loop.
			if (parseItem.type == TokenType.COMMAND) {
				TextInfo textInfo = ParseItemUtility.getText(parseItems, parseStart + i, true); //Include \end{table}

				//If end tag reached finish command
				if (parseItem.value.equals("\\end") && textInfo.text.equals("table")) {
					i += textInfo.argCount;
					break;
				} else if (parseItem.value.equals("\\begin") && textInfo.text.equals("tabular")) { //Special treatment for tabular-> append Block information to enable layouting
					tableItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.BlockStart));
					// Pushed here because processTabular leaves this environment itself.
					envNames.add(textInfo.text);
					int tabularDisplayItemConsumed = processTabular(parseItems, parseStart + i, tableItems, envNames, false); //Directly create tabular display item
					tableItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.BlockStop));
					// Together with the shared step below, this moves past the last item of
					// \end{tabular}.
					i += tabularDisplayItemConsumed;
				} else { //All other commands inside table block (caption, includegraphics)
					ParseItemProcessor.ExtractedStyle extractTextInfo = parseItemProcessor.extractDisplayItems(parseItems, parseStart + i, tableItems, 10.0F, DisplayItem.FontFace.Default, false, false, false, false, envNames);
					i += extractTextInfo.argCount;
				}
			}

			i += 1;
		}

		//Set tableNumber and set reference of table to current table
		for (int t = 0; t < tableItems.size(); t++) {
			DisplayItem item = tableItems.get(t);
			if (item.type == DisplayItem.Type.Label) {
				PdfState.referenceMap.put(item.value, RefInfo.create(tableNumber));
			}
		}

		boolean isCaption = false;
		//Add table counter to first occurence of text 
		for (int t = 0; t < tableItems.size(); t++) {
			DisplayItem item = tableItems.get(t);
			//Skip texts in captions
			if (item.formatType == DisplayItem.FormatType.CaptionStart)
				isCaption = true;
			else if (isCaption) {
				//Append table number to first text we find
				item.value = PdfState.textTable + " " + tableNumber + ": " + item.value; //Add table number
				tableNumber += 1; //Change to next table number for current document
				break;
			}
		}
		displayItems.addAll(tableItems); //Add table block with caption to display items

		EnvUtility.leaveEnv("table", envNames, displayItems); //Leave table to end block in correct layout	

		// Counts from the \begin{table} item to the last item of \end{table}; callers step one
		// further past it.
		return i;
	}

	/**
	 * Generate table as one complete block. It is expected that parseStart is the index of \\begin{tabular}.
	 * Returns the number of consumed parse items.
	 */
	public int processTabular(List<ParseItem> parseItems, int parseStart, List<DisplayItem> displayItems, List<String> envNames, boolean isTablecellItem)
	{
		ParseItemProcessor parseItemProcessor = Injector.inject(ParseItemProcessor.class);
		int i = parseStart;
		ArgInfo textInfo = ParseItemUtility.getReqArgs(parseItems, i);
		i += textInfo.argCount;

		ArgInfo optionalInfo = ParseItemUtility.getReqArgs(parseItems, i); //Maybe an optional block is present
		i += optionalInfo.argCount;	
		
		//First req arg is table format	
		ParseItem firstReqArg = parseItems.get(i);
		List<ParseItem> formatArgs = firstReqArg.reqArgs;

		//Trim format args (can be surrounded by spaces)
		trimSpaces(formatArgs);

		//Expand format arguments to several columns
		List<ColumnDef> columnDefs = new ArrayList<ColumnDef>();
		boolean reachEnd = false; //Break loop on unsupported repeated format
		for (ParseItem formatArg : formatArgs) {
			if (formatArg.type == TokenType.TEXT || formatArg.type == TokenType.PIPE) {
				// Each character becomes one column definition. For example, "|lp|" yields bar, l,
				// p, bar. Letters other than l and p are kept and only warned about during layout.
				for (int w = 0; w < formatArg.value.length(); w++) {
					char formatWord = formatArg.value.charAt(w);

					// Columns read before '*' are kept, and |l| is appended after them.
					if (formatWord == '*') { //Fail on repeat sign
						//Fall back to |l|
						PdfState.messages.add(new VerbnoxMessage("Repeated form formats like " + formatArg.value + " is not supported. Please write full format. Assuming: |l|.", VerbnoxMessage.Level.Warn, VerbnoxMessage.Location.TableGenerator, firstReqArg.metaInfo));
						reachEnd = true;
						columnDefs.add(new ColumnDef(true));
						columnDefs.add(new ColumnDef('l'));
						columnDefs.add(new ColumnDef(true));

						break; //! Stop extracting columns
					} else if (formatWord == '|') {
						columnDefs.add(new ColumnDef(true));
					} else {
						columnDefs.add(new ColumnDef(formatWord));
					}
				}
			}

			//Detect fixed column widths
			if (formatArg.type == TokenType.BLOCK) {
				try {
					NumberUnit totalWidthUnit = NumberUtility.getNumberUnit(ParseItemUtility.getText(formatArg.reqArgs).text); //Can fail parsing number for width
					if (columnDefs.size() > 0) {
						ColumnDef lastColumn = columnDefs.get(columnDefs.size() - 1); //Set last found column
						lastColumn.width = totalWidthUnit.number;
						lastColumn.isFixedWidth = true;
					}
				} catch (Exception e) {
					PdfState.messages.add(new VerbnoxMessage("Could not parse table column definition: " + e.getMessage() + ".", VerbnoxMessage.Level.Warn, VerbnoxMessage.Location.TableGenerator, firstReqArg.metaInfo));
				}
			}

			//Exit on finished table format processing
			if (reachEnd) {
				break;
			}
		}

		//Abort on empty table info
		if (columnDefs.size() == 0) {
			PdfState.messages.add(new VerbnoxMessage("No table format specified. Ignore table.", VerbnoxMessage.Level.Warn, VerbnoxMessage.Location.TableGenerator, firstReqArg.metaInfo));
			// Nothing is consumed. No display item is added, and the tabular environment is not
			// left.
			return 0;
		}
		
		//Set to next item
		i += 1;
		
		//\begin{sometable}
		//region0 & region1 % \\
		//\end{sometable}
		List<ParseItem> rowItems = new ArrayList<ParseItem>();
		List<Row> rows = new ArrayList<Row>();
		Row row = new Row(); //Row is extracted as parse items
		for (; i < parseItems.size() - 1; i++) {
			ParseItem parseItem = parseItems.get(i);

			// \\ closes the current cell and row. The inner loop then skips to the next newline,
			// so anything after \\ on that source line is dropped.
			if (parseItem.type == TokenType.COMMAND && parseItem.value != null && parseItem.value.equals("\\\\")) {
				trimSpaces(rowItems);
				row.columns.add(rowItems);
				rowItems = new ArrayList<ParseItem>();
				rows.add(row); //Add finished row
				row = new Row();

				//Proceed to next row on LF after new row identifier
				for (; i < parseItems.size() - 1; i++) {
					ParseItem nextParseItem = parseItems.get(i);
					if (nextParseItem.type == TokenType.SPACE && nextParseItem.value.equals("\n")) {
						break;
					}
				}
			} else if (parseItem.type == TokenType.COMMAND && parseItem.value != null && parseItem.value.equals("\\hline")) {
				// A \hline is stored as a row of its own, with no columns.
				row.isHorizontalLine = true;
				rows.add(row);
				row = new Row();
			} else if (parseItem.value != null && parseItem.value.equals("&")) {
				trimSpaces(rowItems);
				row.columns.add(rowItems);
				rowItems = new ArrayList<ParseItem>();
			} else {
				ParseItem argument = ParseItemUtility.getFirstArg(parseItems, i);
				//Check if tables parse completed
				if (parseItem.type == TokenType.COMMAND && parseItem.value != null && parseItem.value.equals("\\end") && argument != null && (argument.value.equals("tabular") || argument.value.equals("array"))) {
					trimSpaces(rowItems);
					// A final row without a closing \\ is kept only when its last cell has
					// content.
					if (rowItems.size() > 0) {
						row.columns.add(rowItems);
						rows.add(row); //Add last row
					}
					break; //End of tabular reached
				} else if (rowItems.size() == 0 && parseItem.type == TokenType.SPACE) {
					//Skip spaces
				} else {
					rowItems.add(parseItem);
				}
			}
		}

		//Build sub display items for table
		List<DisplayRow> displayRows = new ArrayList<DisplayRow>();
		for (Row parseRow : rows) {
			DisplayRow displayRow = new DisplayRow();
			displayRows.add(displayRow);
			displayRow.isHorizontalLine = parseRow.isHorizontalLine;
			for (List<ParseItem> parseCols : parseRow.columns) {
				List<DisplayItem> displayColItems = new ArrayList<DisplayItem>();
				int g = 0;
				while (g < parseCols.size()) {
					// Cell items are extracted from the cell's own list, so g indexes parseCols,
					// not parseItems.
					ParseItemProcessor.ExtractedStyle info = parseItemProcessor.extractDisplayItems(parseCols, g, displayColItems, 10.0F, DisplayItem.FontFace.Default, false, false, false, false, envNames);
					g += 1 + info.argCount; //Append consumed text element
				}
				if (displayColItems.size() == 0)
					displayColItems.add(DisplayItemFactory.createText("", false)); //Add empty for next column to be added easily
				displayRow.columns.add(displayColItems);
			}
		}

		//Add new tabular item to display items and calculate
		displayItems.add(DisplayItemFactory.createTabular(displayRows, columnDefs, ParseItemUtility.isNextWhitespace(parseItems, parseStart), isTablecellItem));

		//Leave tabular environment
		TextInfo tabularInfo = ParseItemUtility.getText(parseItems, i, true);
		EnvUtility.leaveEnv(tabularInfo.text, envNames, displayItems); 

		i += tabularInfo.argCount;

		// Count from parseStart to the last item of \end{...}; callers step one further past it.
		return i - parseStart;
	}

	/**
	 * Restarts table numbering at 1.
	 */
	public void reset()
	{
		tableNumber = 1;
	}
}
