/*
 * Turns a flat list of parse items into display items in two phases, split at the opening of the
 * document environment. Before that point it handles preamble commands itself. It writes page
 * size, margins, spacing and title, author and date data into the shared static PdfState, and
 * posts a warning to PdfState.messages for anything it does not handle. After that point it hands
 * each item to the ParseItemProcessor along with the shared environments list. Every handler
 * reports how many following items it consumed, and the loop skips over them.
 */
package dorberix.verbnox.generator;

import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.lexer.TokenType;
import dorberix.verbnox.parser.CommandUtility;
import dorberix.verbnox.parser.ParseItem;
import dorberix.verbnox.parser.ParseItemProcessor;
import dorberix.verbnox.parser.ParseItemUtility;
import dorberix.verbnox.parser.TextInfo;
import dorberix.verbnox.pdf.PdfState;
import dorberix.verbnox.utility.MetaInfo;
import dorberix.verbnox.utility.NumberUtility;
import dorberix.verbnox.utility.VerbnoxMessage;

public class DisplayItemGenerator {

  private final ParseItemProcessor parseItemProcessor;
  /**
   * Names of the opened environments in the order they were begun; index 0 decides when the body
   * starts, and generate replaces the list on every call.
   */
  private List<String> environments = new ArrayList<>();

  public DisplayItemGenerator(ParseItemProcessor parseItemProcessor) {
    this.parseItemProcessor = parseItemProcessor;
  }

  private static void info(String message, MetaInfo metaInfo) {
    PdfState.messages.add(new VerbnoxMessage(message, VerbnoxMessage.Level.Info, VerbnoxMessage.Location.DisplayItemGenerator, metaInfo));
  }

  private static void warn(String message, MetaInfo metaInfo) {
    PdfState.messages.add(new VerbnoxMessage(message, VerbnoxMessage.Level.Warn, VerbnoxMessage.Location.DisplayItemGenerator, metaInfo));
  }

  /**
   * Returns the body's display items, or throws if the document environment never opens or an
   * environment is still open at the end.
   */
  public List<DisplayItem> generate(List<ParseItem> parseCommands) throws Exception {
    List<DisplayItem> displayItems = new ArrayList<>();
    environments = new ArrayList<>();
    boolean beginDocument = false;
    for (int i = 0; i < parseCommands.size(); i++) {
      ParseItem parseItem = parseCommands.get(i);
      // The check runs before the current item is handled, so the item right after the recorded
      // \begin{document} is the first one treated as body; once set, beginDocument never returns
      // to false.
      if (environments.size() > 0 && environments.get(0).equals("document")) {
        beginDocument = true;
      }

      if (!beginDocument) {
        // Number of argument items the command consumed, added to i at the end of this branch so
        // the loop resumes after them; preamble items that are not commands keep 0 and are passed
        // over.
        int argCount = 0;
        if (parseItem.type == TokenType.COMMAND) {
          if (parseItem.value.equals("\\begin")) {
            // Reads the environment name and how many items it spans; the name is recorded so the
            // body switch above can see it.
            TextInfo text = ParseItemUtility.getText(parseCommands, i, true);
            environments.add(text.text);
            argCount = text.argCount;
          } else if (parseItem.value.equals("\\onehalfspacing")) {
            PdfState.isOneHalfSpacing = true;
          } else if (parseItem.value.equals("\\title")) {
            CommandUtility.processTitle(parseCommands, i);
            argCount = ParseItemUtility.getArgCount(parseCommands, i);
          } else if (parseItem.value.equals("\\author")) {
            CommandUtility.processAuthor(parseCommands, i);
            argCount = ParseItemUtility.getArgCount(parseCommands, i);
          } else if (parseItem.value.equals("\\date")) {
            CommandUtility.processDate(parseCommands, i);
            argCount = ParseItemUtility.getArgCount(parseCommands, i);
          } else if (parseItem.value.equals("\\setlength")) {
            CommandUtility.processSetLength(parseCommands, i);
            argCount = ParseItemUtility.getArgCount(parseCommands, i);
          } else if (parseItem.value.equals("\\renewcommand")) {
            CommandUtility.processRenewcommand(parseCommands, i);
            argCount = ParseItemUtility.getArgCount(parseCommands, i);
          } else if (parseItem.value.equals("\\usepackage")) {
            TextInfo packageName = ParseItemUtility.getText(parseCommands, i, true);
            TextInfo packageOptions = ParseItemUtility.getText(parseCommands, i, false);
            // The package name's items are skipped here directly, while argCount stays 0 for this
            // command.
            i += packageName.argCount;
            if (packageName.text.equals("geometry")) {
              List<String> unsupportedArguments = new ArrayList<>();
              // Options are split on commas, then each on "=": key=value parts take the
              // two-element branch and bare flags the one-element branch, while a part with two or
              // more "=" matches neither and is dropped without a warning.
              String[] args = packageOptions.text.split(",");
              for (String arg : args) {
                String[] valueArray = arg.split("=");
                if (valueArray.length == 2) {
                  String name = valueArray[0].trim();
                  if (name.equals("paperheight")) {
                    PdfState.pageHeight = NumberUtility.getNumberUnit(valueArray[1]).number;
                  } else if (name.equals("paperwidth")) {
                    PdfState.pageWidth = NumberUtility.getNumberUnit(valueArray[1]).number;
                  } else if (name.equals("margin")) {
                    float margin = NumberUtility.getNumberUnit(valueArray[1]).number;
                    PdfState.pagePaddingLeft = PdfState.pagePaddingTop = margin;
                    // The text area is derived from the page size as it stands at this point, so
                    // order matters: with pageWidth 595 and a 72 margin, textWidth becomes 595 -
                    // 144 = 451, and a later paperwidth option does not recompute it.
                    PdfState.textHeight = PdfState.pageHeight - 2 * margin;
                    PdfState.textWidth = PdfState.pageWidth - 2 * margin;
                  } else unsupportedArguments.add(name);
                }
                if (valueArray.length == 1) {
                  String name = valueArray[0].trim();
                  // Computed for every bare flag but used only by the named paper sizes.
                  float defaultMargin = NumberUtility.getNumberUnit("1in").number;
                  // A named paper size also resets the margins to 1in and recomputes the text
                  // area, so "margin=2cm,a4paper" ends with 1in margins while "a4paper,margin=2cm"
                  // keeps 2cm.
                  if (name.equals("a3paper") || name.equals("a4paper") || name.equals("a5paper") || name.equals("b5paper") || name.equals("letterpaper") || name.equals("legalpaper") || name.equals("executivepaper")) {
                    switch (name) {
                      case "a3paper":
                        PdfState.pageWidth = 842;
                        PdfState.pageHeight = 1190;
                        break;
                      case "a4paper":
                        PdfState.pageWidth = 595;
                        PdfState.pageHeight = 842;
                        break;
                      case "a5paper":
                        PdfState.pageWidth = 420;
                        PdfState.pageHeight = 595;
                        break;
                      case "b5paper":
                        PdfState.pageWidth = 499;
                        PdfState.pageHeight = 709;
                        break;
                      case "letterpaper":
                        PdfState.pageWidth = 612;
                        PdfState.pageHeight = 792;
                        break;
                      case "legalpaper":
                        PdfState.pageWidth = 612;
                        PdfState.pageHeight = 1008;
                        break;
                      case "executivepaper":
                        PdfState.pageWidth = 522;
                        PdfState.pageHeight = 756;
                        break;
                    }
                    PdfState.pagePaddingLeft = PdfState.pagePaddingTop = defaultMargin;
                    PdfState.textHeight = PdfState.pageHeight - 2 * defaultMargin;
                    PdfState.textWidth = PdfState.pageWidth - 2 * defaultMargin;
                  } else if (name.equals("showframe")) {
                    PdfState.showFrame = true;
                  } else unsupportedArguments.add(name);
                }
              }
              if (unsupportedArguments.size() > 0) {
                warn("The following arguments of geometry are not supported: " + String.join(", ", unsupportedArguments), parseItem.metaInfo);
              }
            } else warn("Command \\usepackage{" + packageName.text + "} in preamble is not supported.", parseItem.metaInfo);
          } else {
            // argCount stays 0 here, so this command's argument items are visited on later
            // iterations instead of being skipped.
            warn("Command " + parseItem.value + " in preamble is not supported.", parseItem.metaInfo);
          }
        }
        i += argCount;
      } else {
        // In the body the processor appends to displayItems, may update the environments list, and
        // returns the count of items it consumed.
        int argCount = parseItemProcessor.processParseItem(displayItems, parseCommands, i, environments);
        i += argCount;
      }
    }
    // Runs only after the whole list is read; the unclosed-environment message names the most
    // recently opened one.
    if (!beginDocument) throw new Exception("Missing \\begin{document}.");
    if (environments.size() > 0)
      throw new Exception("Missing \\end{" + environments.get(environments.size() - 1) + "}.");
    return displayItems;
  }

}
