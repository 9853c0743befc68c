package dorberix.verbnox.generator.minipage;

import java.util.List;

import dorberix.verbnox.generator.DisplayItem;
import dorberix.verbnox.lexer.TokenType;
import dorberix.verbnox.parser.ArgInfo;
import dorberix.verbnox.parser.EnvUtility;
import dorberix.verbnox.parser.ParseItem;
import dorberix.verbnox.parser.ParseItemProcessor;
import dorberix.verbnox.parser.ParseItemUtility;
import dorberix.verbnox.parser.TextInfo;
import dorberix.verbnox.utility.Injector;

public class MinipageGenerator
{
	/**
	 * Generates display items surrounded by minipage. Minipage ends when \end{minipage} is encountered
	 */
	public int processMinipage(List<ParseItem> parseItems, int parseStart, List<DisplayItem> displayItems, List<String> envNames, boolean isTablecellItem)
	{
		ParseItemProcessor parseItemProcessor = Injector.inject(ParseItemProcessor.class);

		//Extract minipage options
		ArgInfo minipageTextOpt = ParseItemUtility.getReqArgs(parseItems, parseStart);
		ArgInfo minipageTextHeight = ParseItemUtility.getReqArgs(parseItems, parseStart + minipageTextOpt.argCount);
		// The +1 steps past the \begin item itself; the two argument counts skip the option and
		// height arguments that follow it.
		int endIndex = parseStart + minipageTextOpt.argCount + minipageTextHeight.argCount + 1; //Set to first sentence after minipage title and begin
		while (endIndex < parseItems.size()) {
			ParseItem parseItem = parseItems.get(endIndex);
			if (parseItem.type == TokenType.COMMAND && parseItem.value.equals("\\end")) {
				//Check for minipage
				TextInfo minipageNameExtract = ParseItemUtility.getText(parseItems, endIndex, true);
				if (minipageNameExtract.text.equals("minipage")) {
					endIndex += minipageNameExtract.argCount; //Align end index to include \end{minipage}
					break;
				}
			}
			//Extract item into display items represent output item 
			ParseItemProcessor.ExtractedStyle itemTextInfo = parseItemProcessor.extractDisplayItems(parseItems, endIndex, displayItems, 10.0F, DisplayItem.FontFace.Default, false, false, false, false, envNames);
			// Always advances at least one item, even when the extracted item consumed no
			// arguments, so the loop cannot stall.
			endIndex += 1 + itemTextInfo.argCount;
		}
		EnvUtility.leaveEnv("minipage", envNames, displayItems); //Leave minipage to end block in correct layout

		// Count of consumed items from parseStart up to the last item of \end{minipage}; callers
		// step one further past it.
		return endIndex - parseStart;
	}
}
