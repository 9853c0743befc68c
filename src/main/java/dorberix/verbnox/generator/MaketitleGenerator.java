/*
 * Emits \maketitle content from the title, author and date parse-item lists held in PdfState.
 * Nothing is emitted unless the title list is non-empty, and then output starts with a page break.
 * Each list is converted through ParseItemProcessor.extractDisplayItems and wrapped in
 * centered-block start and stop markers. The title is set to size 17.3 and author and date to 12,
 * and an empty author or date list is left out.
 */
package dorberix.verbnox.generator;

import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.parser.ParseItem;
import dorberix.verbnox.parser.ParseItemProcessor;
import dorberix.verbnox.pdf.PdfState;
import dorberix.verbnox.utility.Injector;

public class MaketitleGenerator {

  public void processMaketitle(List<ParseItem> parseCommands, int i, List<DisplayItem> displayItems, List<String> environments) {
    ParseItemProcessor parseItemProcessor = Injector.inject(ParseItemProcessor.class);
    ParseItem parseItem = parseCommands.get(i);
    // Author and date are emitted only inside this branch, so without a title they are not shown
    // even when set.
    if (PdfState.titleBlock.size() > 0) {
      displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.PageBreak));
      displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.CenteredBlockStart));
      List<DisplayItem> titleItems = new ArrayList<>();
      int k = 0;
      while (k < PdfState.titleBlock.size()) {
        // Each call starts at k and reports how many items it consumed; k moves past the item and
        // those arguments, so the loop ends after the last item in the list.
        int argCount = parseItemProcessor.extractDisplayItems(PdfState.titleBlock, k, titleItems, 10, DisplayItem.FontFace.Default, false, false, false, false, environments).argCount;
        k += argCount + 1;
      }
      for (int j = 0; j < titleItems.size(); j++) {
        // Overrides the size 10 passed to extractDisplayItems for every extracted title item.
        titleItems.get(j).fontSize = 17.3f;
      }
      displayItems.addAll(titleItems);
      displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.CenteredBlockStop));
      if (PdfState.authorBlock.size() > 0) {
        displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.CenteredBlockStart));
        List<DisplayItem> authorItems = new ArrayList<>();
        k = 0;
        while (k < PdfState.authorBlock.size()) {
          int argCount = parseItemProcessor.extractDisplayItems(PdfState.authorBlock, k, authorItems, 10, DisplayItem.FontFace.Default, false, false, false, false, environments).argCount;
          k += argCount + 1;
        }
        for (int j = 0; j < authorItems.size(); j++) {
          authorItems.get(j).fontSize = 12;
        }
        displayItems.addAll(authorItems);
        displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.CenteredBlockStop));
      }
      if (PdfState.dateBlock.size() > 0) {
        displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.CenteredBlockStart));
        List<DisplayItem> dateItems = new ArrayList<>();
        k = 0;
        while (k < PdfState.dateBlock.size()) {
          int argCount = parseItemProcessor.extractDisplayItems(PdfState.dateBlock, k, dateItems, 10, DisplayItem.FontFace.Default, false, false, false, false, environments).argCount;
          k += argCount + 1;
        }
        for (int j = 0; j < dateItems.size(); j++) {
          dateItems.get(j).fontSize = 12;
        }
        displayItems.addAll(dateItems);
        displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.CenteredBlockStop));
      }
    }
  }

}
