/*
 * Turns a list of parsed LaTeX-style items into a flat list of display items, one top-level item
 * at a time. processParseItem is the entry point. It inserts paragraph markers, then hands
 * commands and blocks to extractDisplayItems. That method recurses through blocks and command
 * arguments, threads font style from sibling to sibling, and falls back to processSimpleItem for
 * glyphs, spacing and one-shot commands. Open environments live in the caller's list, pushed on
 * \begin and left through EnvUtility on \end; tables, figures, math, minipages, verbatim text and
 * the title block go to the injected generators. Heading, list and footnote counters persist in
 * instance fields across calls until reset() clears them, and the render methods return how many
 * following items the caller must skip.
 */
package dorberix.verbnox.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import dorberix.verbnox.generator.Command;
import dorberix.verbnox.generator.DisplayItem;
import dorberix.verbnox.generator.DisplayItemFactory;
import dorberix.verbnox.generator.ListUtility;
import dorberix.verbnox.generator.MaketitleGenerator;
import dorberix.verbnox.generator.figure.ImageGenerator;
import dorberix.verbnox.generator.math.MathGenerator;
import dorberix.verbnox.generator.minipage.MinipageGenerator;
import dorberix.verbnox.generator.tabular.TableGenerator;
import dorberix.verbnox.generator.verb.VerbGenerator;
import dorberix.verbnox.generator.verb.VerbItem;
import dorberix.verbnox.lexer.TokenType;
import dorberix.verbnox.pdf.PdfState;
import dorberix.verbnox.utility.Constant;
import dorberix.verbnox.utility.MetaInfo;
import dorberix.verbnox.utility.NumberUtility;
import dorberix.verbnox.utility.VerbnoxMessage;
import dorberix.verbtex.common.utility.StringUtility;

/* This class processes parse items as text, math, or other display items, like: paragraphs, footnotes, and images. */

public class ParseItemProcessor {

    /**
     * Counters for numbered headings. A \section clears both lower counters and a \subsection
     * clears the lowest, so numbering restarts under each parent.
     */
    private int sectionNumber = 0;
    private int subSectionNumber = 0;
    private int subSubSectionNumber = 0;
    /**
     * Items emitted in the current list so far; zero means the next \item is the first and gets no
     * ListItemSkip before it. Every list \begin and \end sets it back to zero.
     */
    private int listItemCount = 0;
    /**
     * Current nesting depth of itemize and enumerate lists, counted separately; depth 1 is the
     * outermost list of that kind.
     */
    private int itemizeLevel = 0;
    private int enumerateLevel = 0;
    /**
     * Keyed by zero-based depth (level - 1). For enumerate, each value is how many items that list
     * has numbered so far, and a list \begin stores 0 for its depth. The itemize map is only
     * checked for a non-null entry at the current depth.
     */
    private HashMap<Integer, Integer> itemizeNumberMap = new HashMap<>();
    private HashMap<Integer, Integer> enumerateNumberMap = new HashMap<>();
    /**
     * Number the next \footnote will take; it starts at 1 and only grows until reset().
     */
    private int footNoteNumber = 1;

    /**
     * Generators that render whole constructs. Most of them return how many parse items they
     * consumed, and this class passes that back as the skip count.
     */
    private final TableGenerator tableGenerator;
    private final ImageGenerator imageGenerator;
    private final MathGenerator mathGenerator;
    private final MaketitleGenerator maketitleGenerator;
    private final VerbGenerator verbGenerator;
    private final MinipageGenerator minipageGenerator;

    public ParseItemProcessor(TableGenerator tableGenerator,
                              ImageGenerator imageGenerator,
                              MathGenerator mathGenerator,
                              MaketitleGenerator maketitleGenerator,
                              VerbGenerator verbGenerator,
                              MinipageGenerator minipageGenerator) {
        this.tableGenerator = tableGenerator;
        this.imageGenerator = imageGenerator;
        this.mathGenerator = mathGenerator;
        this.maketitleGenerator = maketitleGenerator;
        this.verbGenerator = verbGenerator;
        this.minipageGenerator = minipageGenerator;
    }

    /**
     * Returns the innermost environment, the last one pushed, or null when no environment is open.
     */
    private String getEnvironment(List<String> environments) {
        if (environments.size() > 0) {
            return environments.get(environments.size() - 1);
        }
        return null;
    }

    /**
     * Reports whether the item at index directly follows a command on the same line. It walks
     * backwards over spaces, and a newline space ends the search with false. The first non-space
     * item decides, giving true only for a command. Example: for [\textbf, ' ', BLOCK] at index 2
     * the result is true; for [\textbf, '\n', BLOCK] it is false.
     */
    private boolean isBlockAfterCommand(List<ParseItem> parseItems, int index) {

        int i = index - 1;

        while (i >= 0) {
            ParseItem prev = parseItems.get(i);
            if (prev.type == TokenType.SPACE) {
                if (prev.value.equals("\n")) {
                    return false;
                }
            } else {
                if (prev.type == TokenType.COMMAND) {
                    return true;
                }
                return false;
            }
            i--;
        }

        return false;
    }

    /**
     * True when both items are newline spaces, the blank line that separates paragraphs.
     */
    private boolean isDoubleNewline(ParseItem parseItemA, ParseItem parseItemB) {
        return parseItemA.type == TokenType.SPACE &&
                parseItemA.value.equals("\n") &&
                parseItemB.type == TokenType.SPACE &&
                parseItemB.value.equals("\n");
    }

    /**
     * Checks only the innermost environment, unlike isInEnvironment, which searches the whole
     * stack; list items use this so a nested list decides its own prefix.
     */
    private boolean isInCurrentEnvironment(List<String> environments, String environmentSearch) {
        return environments.size() > 0 && environments.get(environments.size() - 1).equals(environmentSearch);
    }

    /**
     * Searches every open environment, innermost or not.
     */
    private boolean isInEnvironment(List<String> environments, String environmentSearch) {
        for (String environment : environments) {
            if (environment.equals(environmentSearch)) {
                return true;
            }
        }
        return false;
    }

    private boolean isSectionalHeadingCommand(String command) {

        if (command == null) {
            return false;
        }

        return Arrays.asList("\\chapter", "\\section", "\\subsection", "\\subsubsection").contains(command);
    }

    /**
     * Emits a ListItem format marker followed by one text item holding the item's prefix. An
     * explicit label, the text getText returns with false, wins in every environment. Without a
     * label, itemize picks a glyph by depth, enumerate builds the number from its per-depth
     * counter, and description makes the label bold and clears the ListItem custom type. The
     * enumerate counter advances even when a label replaces the printed number.
     */
    private void processListItem(List<DisplayItem> displayItems,
                                 List<ParseItem> parseItems,
                                 int index,
                                 float fontSize,
                                 DisplayItem.FontFace fontFace,
                                 boolean isBold,
                                 boolean isItalic,
                                 boolean space,
                                 List<String> environments) {

        displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.ListItem));

        TextInfo itemText = ParseItemUtility.getText(parseItems, index, false);

        // Default glyph for depth-1 itemize and for items outside any list environment.
        String prefix = "•";

        if (itemText.text.length() > 0) {
            prefix = itemText.text;
        }

        DisplayItem.CustomType customType = DisplayItem.CustomType.ListItem;

        if (isInCurrentEnvironment(environments, "itemize")) {
            // Depths 2, 3 and 4 each get their own glyph; deeper levels keep the bullet.
            Integer number = itemizeNumberMap.get(itemizeLevel - 1);
            if (number != null) {
                if (itemizeLevel == 2) {
                    prefix = "–";
                }
                if (itemizeLevel == 3) {
                    prefix = "∗";
                }
                if (itemizeLevel == 4) {
                    prefix = "·";
                }
            }

            if (itemText.text.length() > 0) {
                prefix = itemText.text;
            }
        } else if (isInCurrentEnvironment(environments, "enumerate")) {
            // number is how many items this list printed before, so the printed value is number +
            // 1. Example at depth 1: the third \item reads 2, prints "3." and stores 3.
            Integer number = enumerateNumberMap.get(enumerateLevel - 1);
            if (number != null) {
                prefix = (number + 1) + ".";

                // Deeper levels replace the Arabic number only when the ListUtility conversion
                // returns non-null; a null result keeps the "n." form.
                if (enumerateLevel == 2) {
                    String letter = ListUtility.toLowerCaseLetter(number + 1);
                    if (letter != null) {
                        prefix = "(" + letter.toLowerCase() + ")";
                    }
                }

                if (enumerateLevel == 3) {
                    String roman = ListUtility.toRoman(number + 1);
                    if (roman != null) {
                        prefix = roman.toLowerCase() + ".";
                    }
                }

                if (enumerateLevel == 4) {
                    String letter = ListUtility.toLowerCaseLetter(number + 1);
                    if (letter != null) {
                        prefix = letter.toUpperCase() + ".";
                    }
                }

                // Stored back under the same zero-based depth so the next \item of this list
                // continues the count.
                enumerateNumberMap.put(enumerateLevel - 1, number + 1);
            }

            if (itemText.text.length() > 0) {
                prefix = itemText.text;
            }
        } else if (isInCurrentEnvironment(environments, "description")) {
            // Ensures a space between the bold label and the description text that follows.
            if (!itemText.text.endsWith(" ")) {
                prefix += " ";
            }
            customType = DisplayItem.CustomType.None;
            isBold = true;
        }

        // stripLeading removes spaces from the front of a label before it is emitted.
        DisplayItem item = DisplayItemFactory.createText(prefix.stripLeading(), fontSize, fontFace, isBold, isItalic, space);
        item.customType = customType;

        displayItems.add(item);
    }

    /**
     * Handles items that produce a fixed output without changing the running style: plain text,
     * math, escaped characters, skips and breaks, labels, references, images, list items and
     * metadata commands. It returns isProcessed true with the number of following items to skip.
     * It returns false with zero when the item is none of these, and the caller then tries its
     * arguments. Each check compares the command name exactly, so their order does not affect the
     * result.
     */
    private SimpleItemInfo processSimpleItem(List<ParseItem> parseItems,
                                                   int index,
                                                   List<DisplayItem> displayItems,
                                                   float fontSize,
                                                   DisplayItem.FontFace fontFace,
                                                   boolean isBold,
                                                   boolean isItalic,
                                                   boolean space,
                                                   List<String> environments) {

        ParseItem parseItem = parseItems.get(index);

        if (parseItem.type == TokenType.TEXT) {
            // Plain text needs no lookahead, so nothing after it is skipped.
            displayItems.add(DisplayItemFactory.createText(parseItem.value, fontSize, fontFace, isBold, isItalic, space));
            return SimpleItemInfo.create(true, 0);
        }

        if (parseItem.type == TokenType.MATH) {
            // The math generator renders the math item and reports how many following items to
            // skip.
            return SimpleItemInfo.create(true, mathGenerator.create(parseItems, index, displayItems, environments));
        }

        if (parseItem.type == TokenType.COMMAND) {

            // Verbatim text is always set in 10 pt regular typewriter, whatever the current style.
            // Its trailing-space flag is read after the verbatim content, at index + lookAhead. An
            // empty verbatim emits nothing, but its lookAhead is still skipped.
            if (parseItem.value.equals("\\verb")) {
                VerbItem verbItem = verbGenerator.create(parseItems, index);
                if (verbItem.text != null && verbItem.text.length() > 0) {
                    displayItems.add(DisplayItemFactory.createText(verbItem.text, 10, DisplayItem.FontFace.Typewriter, false, false, ParseItemUtility.isNextWhitespace(parseItems, index + verbItem.lookAhead)));
                }
                return SimpleItemInfo.create(true, verbItem.lookAhead);
            }

            // The title block comes from the maketitle generator; the skip count is just the
            // command's own getArgCount.
            if (parseItem.value.equals("\\maketitle")) {
                maketitleGenerator.processMaketitle(parseItems, index, displayItems, environments);
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, index));
            }

            // \smallskip, \medskip and \bigskip each map to their own skip marker and consume only
            // their own arguments.
            if (parseItem.value.equals("\\smallskip")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.SmallSkip));
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, index));
            }

            if (parseItem.value.equals("\\medskip")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.MedSkip));
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, index));
            }

            if (parseItem.value.equals("\\bigskip")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.BigSkip));
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, index));
            }

            // Both commands produce the same forced line break as \\ and \and further down.
            if (parseItem.value.equals("\\linebreak") ||
                    parseItem.value.equals("\\newline")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.NewLine));
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, index));
            }

            if (parseItem.value.equals("\\underline")) {
                // The whole argument text becomes one underlined item with the current style, and
                // argCount makes the caller skip the argument.
                TextInfo textInfo = ParseItemUtility.getText(parseItems, index, true);
                DisplayItem displayItem = DisplayItemFactory.createText(textInfo.text, fontSize, fontFace, isBold, isItalic, space);
                displayItem.hasUnderline = true;
                displayItems.add(displayItem);
                return SimpleItemInfo.create(true, textInfo.argCount);
            }

            // \par yields the same IndentLine marker that a blank line produces in
            // processParseItem.
            if (parseItem.value.equals("\\par")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.IndentLine));
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, index));
            }

            // All three page commands produce the same PageBreak marker.
            if (parseItem.value.equals("\\pagebreak") ||
                    parseItem.value.equals("\\newpage") ||
                    parseItem.value.equals("\\clearpage")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.PageBreak));
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, index));
            }

            // \textbackslash, \ldots and \ss glue their glyph onto the text getText(…, true)
            // returns for them and force the trailing-space flag to false. Example: \ldots with
            // text "x" becomes one item "...x".
            if (parseItem.value.equals("\\textbackslash")) {
                TextInfo textInfo = ParseItemUtility.getText(parseItems, index, true);
                displayItems.add(DisplayItemFactory.createText("\\" + textInfo.text, fontSize, fontFace, isBold, isItalic, false));
                return SimpleItemInfo.create(true, textInfo.argCount);
            }

            if (parseItem.value.equals("\\ldots")) {
                TextInfo textInfo = ParseItemUtility.getText(parseItems, index, true);
                displayItems.add(DisplayItemFactory.createText("..." + textInfo.text, fontSize, fontFace, isBold, isItalic, false));
                return SimpleItemInfo.create(true, textInfo.argCount);
            }

            // Escaped characters print the bare character in the current style.
            if (parseItem.value.equals("\\{")) {
                displayItems.add(DisplayItemFactory.createText("{", fontSize, fontFace, isBold, isItalic, space));
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, index));
            }

            if (parseItem.value.equals("\\}")) {
                displayItems.add(DisplayItemFactory.createText("}", fontSize, fontFace, isBold, isItalic, space));
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, index));
            }

            if (parseItem.value.equals("\\includegraphics")) {
                // The call with true supplies the image name and the call with false the options
                // text; both go to createImage together with PdfState.basePath.
                TextInfo textInfo = ParseItemUtility.getText(parseItems, index, true);
                TextInfo optionsInfo = ParseItemUtility.getText(parseItems, index, false);

                // Searches the whole environment stack, so an image in an environment nested
                // inside a figure still counts as in the figure. In a figure the image is wrapped
                // in BlockStart and BlockStop and the last createImage argument is false;
                // elsewhere it is true.
                boolean inFigure = isInEnvironment(environments, "figure");

                if (inFigure) {
                    displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.BlockStart));
                }

                displayItems.add(
                        DisplayItemFactory.createImage(
                                textInfo.text,
                                PdfState.basePath,
                                optionsInfo.text,
                                ParseItemUtility.isNextWhitespace(parseItems, index),
                                !inFigure
                        )
                );

                if (inFigure) {
                    displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.BlockStop));
                }

                return SimpleItemInfo.create(true, textInfo.argCount);
            }

            // A label becomes a label item that carries the argument text.
            if (parseItem.value.equals("\\label")) {
                TextInfo textInfo = ParseItemUtility.getText(parseItems, index, true);
                displayItems.add(DisplayItemFactory.createLabel(textInfo.text));
                return SimpleItemInfo.create(true, textInfo.argCount);
            }

            // listItemCount is reset at every list \begin and \end, so this keeps the ListItemSkip
            // spacer away from the first item of a list.
            if (parseItem.value.equals("\\item")) {

                if (listItemCount > 0) {
                    displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.ListItemSkip));
                }

                processListItem(displayItems, parseItems, index, fontSize, fontFace, isBold, isItalic, space, environments);
                listItemCount++;

                // The skip count comes from getOptArgCount, not getArgCount like most commands
                // here.
                return SimpleItemInfo.create(true, ParseItemUtility.getOptArgCount(parseItems, index));
            }

            if (parseItem.value.equals("\\blindtext") ||
                    parseItem.value.equals("\\lipsum")) {

                // Fixed filler paragraph for \blindtext and \lipsum; any arguments are skipped but
                // not used.
                String text ="Lorem ipsum dolor sit amet,\n" +
                        "consectetuer adipiscing elit. Ut purus elit, vestibulum ut, placerat ac, adipiscing\n" +
                        "vitae, felis. Curabitur dictum gravida mauris. Nam arcu libero,\n" +
                        "nonummy eget, consectetuer id, vulputate a, magna. Donec vehicula augue\n" +
                        "eu neque. Pellentesque habitant morbi tristique senectus et netus et\n" +
                        "malesuada fames ac turpis egestas. Mauris ut leo. Cras viverra metus\n" +
                        "rhoncus sem. Nulla et lectus vestibulum urna fringilla ultrices. Phasellus\n" +
                        "eu tellus sit amet tortor gravida placerat. Integer sapien est, iaculis in,\n" +
                        "pretium quis, viverra ac, nunc. Praesent eget sem vel leo ultrices bibendum.\n" +
                        "Aenean faucibus. Morbi dolor nulla, malesuada eu, pulvinar at,\n" +
                        "mollis ac, nulla. Curabitur auctor semper nulla. Donec varius orci eget\n" +
                        "risus. Duis nibh mi, congue eu, accumsan eleifend, sagittis quis, diam.\n" +
                        "Duis eget orci sit amet orci dignissim rutrum.";

                // Newlines become spaces and the text is split on single spaces, giving one text
                // item per word, each with the trailing-space flag set.
                for (String t : text.replace("\n", " ").split(" ")) {
                    displayItems.add(DisplayItemFactory.createText(t, fontSize, fontFace, isBold, isItalic, true));
                }

                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, index));
            }

            // Records the innermost environment on the marker, or null when no environment is
            // open.
            if (parseItem.value.equals("\\centering")) {
                DisplayItem displayItem = DisplayItemFactory.createFormat(DisplayItem.FormatType.CenterScopeStart);
                displayItem.environment = getEnvironment(environments);
                displayItems.add(displayItem);
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, index));
            }

            if (parseItem.value.equals("\\vspace")) {
                DisplayItem displayItem = DisplayItemFactory.createFormat(DisplayItem.FormatType.VSpace);
                TextInfo textInfo = ParseItemUtility.getText(parseItems, index, true);

                // If the argument cannot be parsed, the warning is recorded and the VSpace item is
                // still added with whatever padding DisplayItemFactory gave it.
                try {
                    displayItem.padding = NumberUtility.getNumberUnit(textInfo.text).number;
                } catch (Exception exception) {
                    warn("Could not parse \\vspace{...} argument: " + exception.getMessage() + ".", parseItem.metaInfo);
                }

                displayItems.add(displayItem);
                return SimpleItemInfo.create(true, textInfo.argCount);
            }

            // Approximated by a fixed big skip, with a warning.
            if (parseItem.value.equals("\\vfill")) {
                warn("Command \\vfill not supported. Treat as \\bigskip.", parseItem.metaInfo);
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.BigSkip));
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, index));
            }

            if (parseItem.value.equals("\\and")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.NewLine));
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, index));
            }

            if (parseItem.value.equals("\\LaTeX")) {
                displayItems.add(DisplayItemFactory.createText("LaTeX", fontSize, fontFace, isBold, isItalic, space));
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, index));
            }

            if (parseItem.value.equals("\\\\")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.NewLine));
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, index));
            }

            // References and citations render the argument text in the current style and set isRef
            // or isCite on the item.
            if (parseItem.value.equals("\\ref")) {
                TextInfo textInfo = ParseItemUtility.getText(parseItems, index, true);
                DisplayItem displayItem = DisplayItemFactory.createText(textInfo.text, fontSize, fontFace, isBold, isItalic, space);
                displayItem.isRef = true;
                displayItems.add(displayItem);
                return SimpleItemInfo.create(true, textInfo.argCount);
            }

            if (parseItem.value.equals("\\bibliography") || parseItem.value.equals("\\printbibliography")) {
                TextInfo textInfo = ParseItemUtility.getText(parseItems, index, true);
                // The heading uses the PdfState.textReferences string in bold at 14.4 pt, the same
                // size as a section heading; the argument is only skipped.
                DisplayItem displayItem = DisplayItemFactory.createText(PdfState.textReferences, 14.4f, fontFace, true, isItalic, space);
                displayItem.isBibliography = true;
                displayItems.add(displayItem);
                return SimpleItemInfo.create(true, textInfo.argCount);
            }

            if (parseItem.value.equals("\\cite")) {
                TextInfo textInfo = ParseItemUtility.getText(parseItems, index, true);
                DisplayItem displayItem = DisplayItemFactory.createText(textInfo.text, fontSize, fontFace, isBold, isItalic, space);
                displayItem.isCite = true;
                displayItems.add(displayItem);
                return SimpleItemInfo.create(true, textInfo.argCount);
            }

            if (parseItem.value.equals("\\ ")) {
                displayItems.add(DisplayItemFactory.createText(" ", fontSize, fontFace, isBold, isItalic, space));
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, index));
            }

            // The umlaut accent emits nothing itself; it hands the following parse item to
            // StringUtility.replaceFirstUmlaut before that item is processed.
            if (parseItem.value.equals("\\\"")) {
                if (index + 1 < parseItems.size()) {
                    ParseItem next = parseItems.get(index + 1);
                    StringUtility.replaceFirstUmlaut(next);
                }

                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, index));
            }

            // \title, \author, \date, \setlength and \renewcommand only pass their arguments to
            // CommandUtility and emit no display item here.
            if (parseItem.value.equals("\\title")) {
                CommandUtility.processTitle(parseItems, index);
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, index));
            }

            if (parseItem.value.equals("\\author")) {
                CommandUtility.processAuthor(parseItems, index);
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, index));
            }

            if (parseItem.value.equals("\\date")) {
                CommandUtility.processDate(parseItems, index);
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, index));
            }

            if (parseItem.value.equals("\\setlength")) {
                CommandUtility.processSetLength(parseItems, index);
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, index));
            }

            if (parseItem.value.equals("\\ss")) {
                TextInfo textInfo = ParseItemUtility.getText(parseItems, index, true);
                displayItems.add(DisplayItemFactory.createText("ß" + textInfo.text, fontSize, fontFace, isBold, isItalic, false));
                return SimpleItemInfo.create(true, textInfo.argCount);
            }

            if (parseItem.value.equals("\\%")) {
                displayItems.add(DisplayItemFactory.createText("%", fontSize, fontFace, isBold, isItalic, space));
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, index));
            }

            if (parseItem.value.equals("\\_")) {
                displayItems.add(DisplayItemFactory.createText("_", fontSize, fontFace, isBold, isItalic, space));
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, index));
            }

            if (parseItem.value.equals("\\#")) {
                displayItems.add(DisplayItemFactory.createText("#", fontSize, fontFace, isBold, isItalic, space));
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, index));
            }

            if (parseItem.value.equals("\\$")) {
                displayItems.add(DisplayItemFactory.createText("$", fontSize, fontFace, isBold, isItalic, space));
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, index));
            }

            if (parseItem.value.equals("\\&")) {
                displayItems.add(DisplayItemFactory.createText("&", fontSize, fontFace, isBold, isItalic, space));
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, index));
            }

            if (parseItem.value.equals("\\renewcommand")) {
                CommandUtility.processRenewcommand(parseItems, index);
                return SimpleItemInfo.create(true, ParseItemUtility.getArgCount(parseItems, index));
            }
        }

        // Not a simple item: the caller decides whether to render its arguments.
        return SimpleItemInfo.create(false, 0);
    }

    /**
     * Appends a warning to the shared PdfState.messages list, tagged with this processor as its
     * location and with the item's meta info.
     */
    private static void warn(String message, MetaInfo metaInfo) {
        PdfState.messages.add(new VerbnoxMessage(message, VerbnoxMessage.Level.Warn, VerbnoxMessage.Location.ParseItemProcessor, metaInfo));
    }

    /**
     * Renders the item at i, recursing into blocks and command arguments, and returns the style in
     * effect after it plus how many following items to skip. Style declarations such as \bfseries
     * or \large emit nothing; they only change the returned style. A block loop passes that style
     * on to the next sibling, so the change lasts to the end of the block. isSpaceAfterArg sets
     * the trailing-space flag of section numbers. isBlock marks calls for block content, where
     * unhandled commands do not render their own arguments.
     */
    public ExtractedStyle extractDisplayItems(List<ParseItem> parseItems,
                                                    int i,
                                                    List<DisplayItem> displayItems,
                                                    float fontSize,
                                                    DisplayItem.FontFace fontFace,
                                                    boolean isBold,
                                                    boolean isItalic,
                                                    boolean isSpaceAfterArg,
                                                    boolean isBlock,
                                                    List<String> environments) {

        // Working copies of the style; the returned ExtractedStyle carries them back to the
        // caller.
        float fontSize2 = fontSize;
        DisplayItem.FontFace fontFace2 = fontFace;
        boolean isBold2 = isBold;
        boolean isItalic2 = isItalic;

        ParseItem parseItem = parseItems.get(i);

        // Spaces produce nothing here; spacing comes from the neighbours' trailing-space flags.
        if (parseItem.type == TokenType.SPACE) {
            return new ExtractedStyle(0, fontSize2, fontFace2, isBold2, isItalic2);
        }

        // Renders the block's children in order, feeding the style each child returns into the
        // next one. Each child's parentInfo is pointed back at this block before it is processed.
        if (parseItem.type == TokenType.BLOCK) {

            ExtractedStyle extractedStyle = new ExtractedStyle(0, fontSize2, fontFace2, isBold2, isItalic2);
            int j = 0;

            while (j < parseItem.reqArgs.size()) {

                ParseItem x = parseItem.reqArgs.get(j);
                x.parentInfo = new ParseItem.ParentInfo(parseItems, i);
                boolean isSpace = ParseItemUtility.isNextWhitespace(parseItem.reqArgs, j);
                extractedStyle = extractDisplayItems(parseItem.reqArgs, j, displayItems, extractedStyle.fontSize, extractedStyle.fontFace, extractedStyle.isBold, extractedStyle.isItalic, isSpace, true, environments);
                // Skips the child and the items it consumed; a child at j = 0 that returns
                // argCount 1 moves j to 2.
                j += extractedStyle.argCount + 1;
            }

            return extractedStyle;
        }

        // Every item past this check has a value, which the string comparisons below rely on.
        if (parseItem.value == null) {
            warn("Parse item " + parseItem.type + " has value not set. Ignore it.", parseItem.metaInfo);
            return new ExtractedStyle(0, fontSize2, fontFace2, isBold2, isItalic2);
        }

        // Environment handling; the name is the command's required text. \begin pushes the name
        // before the branches run, so the generators see the new environment on the stack. \end
        // lets EnvUtility.leaveEnv update the stack before any closing marker is added.
        if (parseItem.value.equals("\\begin") || parseItem.value.equals("\\end")) {

            TextInfo textInfo = ParseItemUtility.getText(parseItems, i, true);
            String environment = textInfo.text;

            if (parseItem.value.equals("\\begin")) {
                environments.add(environment);
            }

            if (parseItem.value.equals("\\end")) {
                EnvUtility.leaveEnv(environment, environments, displayItems);
            }

            // A title page is bracketed by page breaks on both sides.
            if (parseItem.value.equals("\\begin") && environment.equals("titlepage")) {
                DisplayItem displayItem = new DisplayItem(DisplayItem.Type.Format);
                displayItem.formatType = DisplayItem.FormatType.PageBreak;
                displayItems.add(displayItem);
            } else if (parseItem.value.equals("\\end") && environment.equals("titlepage")) {
                DisplayItem displayItem = new DisplayItem(DisplayItem.Type.Format);
                displayItem.formatType = DisplayItem.FormatType.PageBreak;
                displayItems.add(displayItem);
            } else if (parseItem.value.equals("\\begin") && environment.equals("flushleft")) {
                DisplayItem displayItem = new DisplayItem(DisplayItem.Type.Format);
                displayItem.formatType = DisplayItem.FormatType.FlushLeft;
                displayItems.add(displayItem);
            } else if (parseItem.value.equals("\\end") && environment.equals("flushleft")) {
                DisplayItem displayItem = new DisplayItem(DisplayItem.Type.Format);
                displayItem.formatType = DisplayItem.FormatType.FlushNone;
                displayItems.add(displayItem);
            } else if (parseItem.value.equals("\\begin") && environment.equals("flushright")) {
                DisplayItem displayItem = new DisplayItem(DisplayItem.Type.Format);
                displayItem.formatType = DisplayItem.FormatType.FlushRight;
                displayItems.add(displayItem);
            } else if (parseItem.value.equals("\\end") && environment.equals("flushright")) {
                DisplayItem displayItem = new DisplayItem(DisplayItem.Type.Format);
                displayItem.formatType = DisplayItem.FormatType.FlushNone;
                displayItems.add(displayItem);
            } else if (parseItem.value.equals("\\begin") && environment.equals("figure")) {
                // Figure, table, tabular, array, minipage and math environments are rendered whole
                // by a generator, and its returned count becomes the skip count. Reaching their
                // \end here emits nothing.
                int numberOfSkips = imageGenerator.processFigureBlock(parseItems, i, displayItems, environments);
                return new ExtractedStyle(numberOfSkips, fontSize2, fontFace2, isBold2, isItalic2);
            } else if (parseItem.value.equals("\\end") && environment.equals("figure")) {
                // nothing to emit
            } else if (parseItem.value.equals("\\begin") && environment.equals("table")) {
                int numberOfSkips = tableGenerator.processTableBlock(parseItems, i, displayItems, environments);
                return new ExtractedStyle(numberOfSkips, fontSize2, fontFace2, isBold2, isItalic2);
            } else if (parseItem.value.equals("\\end") && environment.equals("table")) {
                // nothing to emit
            } else if (parseItem.value.equals("\\begin") && environment.equals("tabular")) {
                int numberOfSkips = tableGenerator.processTabular(parseItems, i, displayItems, environments, true);
                return new ExtractedStyle(numberOfSkips, fontSize2, fontFace2, isBold2, isItalic2);
            } else if (parseItem.value.equals("\\end") && environment.equals("tabular")) {
                // nothing to emit
            } else if (parseItem.value.equals("\\begin") && environment.equals("array")) {
                int numberOfSkips = tableGenerator.processTabular(parseItems, i, displayItems, environments, true);
                return new ExtractedStyle(numberOfSkips, fontSize2, fontFace2, isBold2, isItalic2);
            } else if (parseItem.value.equals("\\end") && environment.equals("array")) {
                // nothing to emit
            } else if (parseItem.value.equals("\\begin") && environment.equals("minipage")) {
                int numberOfSkips = minipageGenerator.processMinipage(parseItems, i, displayItems, environments, true);
                return new ExtractedStyle(numberOfSkips, fontSize2, fontFace2, isBold2, isItalic2);
            } else if (parseItem.value.equals("\\end") && environment.equals("minipage")) {
                // nothing to emit
            } else if (parseItem.value.equals("\\begin") && environment.equals("quotation") ||
                    parseItem.value.equals("\\begin") && environment.equals("quote")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.QuoteBlockStart));
            } else if (parseItem.value.equals("\\end") && environment.equals("quotation") ||
                    parseItem.value.equals("\\end") && environment.equals("quote")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.QuoteBlockStop));
            } else if (parseItem.value.equals("\\begin") && (environment.equals("math") || environment.equals("equation") || environment.equals("displaymath"))) {
                int numberOfSkips = mathGenerator.create(parseItems, i, displayItems, environments);
                return new ExtractedStyle(numberOfSkips, fontSize2, fontFace2, isBold2, isItalic2);
            } else if (parseItem.value.equals("\\end") && (environment.equals("math") || environment.equals("equation") || environment.equals("displaymath"))) {
                // nothing to emit
            } else if (parseItem.value.equals("\\begin") && environment.equals("abstract")) {
                // The abstract opens with its title: the PdfState.textAbstract string in bold 10
                // pt, then a big skip, inside title markers. Only AbstractStop closes the
                // abstract.
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.AbstractStart));
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.AbstractTitleStart));
                displayItems.add(DisplayItemFactory.createText(PdfState.textAbstract, 10f, DisplayItem.FontFace.Default, true, false, false));
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.BigSkip));
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.AbstractTitleStop));
            } else if (parseItem.value.equals("\\end") && environment.equals("abstract")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.AbstractStop));
            } else if (parseItem.value.equals("\\begin") && environment.equals("center")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.CenterBlockStart));
            } else if (parseItem.value.equals("\\end") && environment.equals("center")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.CenterBlockStop));
            } else if (parseItem.value.equals("\\begin") && environment.equals("itemize")) {
                // Opening a list adds a new depth. The map entry for the current zero-based depth
                // is set to 0 before the level rises, so processListItem finds it at level - 1.
                // Example: the first itemize stores key 0 and leaves itemizeLevel at 1.
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.ListStart));
                itemizeNumberMap.put(itemizeLevel, 0);
                itemizeLevel++;
                listItemCount = 0;
            } else if (parseItem.value.equals("\\end") && environment.equals("itemize")) {
                // Closing lowers the depth but keeps the map entry; the next \begin at that depth
                // overwrites it with 0.
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.ListStop));
                itemizeLevel--;
                listItemCount = 0;
            } else if (parseItem.value.equals("\\begin") && environment.equals("enumerate")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.ListStart));
                enumerateNumberMap.put(enumerateLevel, 0);
                enumerateLevel++;
                listItemCount = 0;
            } else if (parseItem.value.equals("\\end") && environment.equals("enumerate")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.ListStop));
                enumerateLevel--;
                listItemCount = 0;
            } else if (parseItem.value.equals("\\begin") && environment.equals("description")) {
                // Description lists do not change any depth counter.
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.ListDescriptionStart));
                listItemCount = 0;
            } else if (parseItem.value.equals("\\end") && environment.equals("description")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.ListDescriptionStop));
                listItemCount = 0;
            } else if (parseItem.value.equals("\\begin")) {

                // Unknown environment: warn and skip everything up to the matching \end. The scan
                // starts at the \begin itself and counts each item before the first \end whose
                // text equals the name, then adds that \end's argCount. Example: \begin at 5 and
                // its \end at 9 with one argument give 4 + 1 = 5, so a loop stepping argCount + 1
                // resumes at 11. A nested environment with the same name ends the scan early.
                // Without any match, the count covers every remaining item.
                warn("Command \\begin{" + environment + "} not supported yet.", parseItem.metaInfo);

                int count = 0;

                while (i < parseItems.size()) {
                    ParseItem p = parseItems.get(i);
                    if (p.type == TokenType.COMMAND) {
                        if (p.value.equals("\\end")) {
                            TextInfo endTextInfo = ParseItemUtility.getText(parseItems, i, true);
                            if (endTextInfo.text.equals(environment)) {
                                EnvUtility.leaveEnv(endTextInfo.text, environments, displayItems);
                                count += endTextInfo.argCount;
                                break;
                            }
                        }
                    }
                    count++;
                    i++;
                }

                return new ExtractedStyle(count, fontSize2, fontFace2, isBold2, isItalic2);
            }

            // Environments with simple markers skip only the \begin or \end arguments.
            return new ExtractedStyle(textInfo.argCount, fontSize2, fontFace2, isBold2, isItalic2);
        }

        if (parseItem.type == TokenType.COMMAND) {

            // Commands outside Constant.SUPPORTED_COMMANDS emit nothing. The warning lists the
            // alternatives when Command.deprecated names the command and otherwise quotes its
            // text. reqArgCount then skips its arguments without rendering them.
            if (!Arrays.asList(Constant.SUPPORTED_COMMANDS).contains(parseItem.value)) {

                Optional<Command.Deprecated> deprecated = Arrays.stream(Command.deprecated)
                        .filter(x -> x.cmd.equals(parseItem.value))
                        .findFirst();

                String message;

                if (deprecated.isPresent()) {
                    message = "Command " + parseItem.value + " deprecated. Please use one of the following: " +
                            String.join(", ", deprecated.get().alternatives) + ".";
                } else {
                    TextInfo textInfo = ParseItemUtility.getText(parseItems, i, true);
                    if (textInfo.text.length() > 0) {
                        message = "Command " + parseItem.value + "{" + textInfo.text + "} not supported yet.";
                    } else {
                        message = "Command " + parseItem.value + " not supported yet. No text available. Ignore.";
                    }
                }

                warn(message, parseItem.metaInfo);

                return new ExtractedStyle(parseItem.reqArgCount, fontSize2, fontFace2, isBold2, isItalic2);
            }

            // The caption argument is rendered in the current style between the CaptionStart and
            // CaptionStop markers.
            if (parseItem.value.equals("\\caption")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.CaptionStart));

                ArgInfo argInfo = ParseItemUtility.getReqArgs(parseItems, i);

                int x = 0;

                while (x < argInfo.parseItems.size()) {
                    ParseItem p = argInfo.parseItems.get(x);
                    p.parentInfo = new ParseItem.ParentInfo(parseItems, i);
                    boolean isNextWhitespace = ParseItemUtility.isNextWhitespace(argInfo.parseItems, x);
                    ExtractedStyle extractedStyle = extractDisplayItems(argInfo.parseItems, x, displayItems, fontSize2, fontFace2, isBold2, isItalic2, isNextWhitespace, false, environments);
                    x += extractedStyle.argCount + 1;
                }

                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.CaptionStop));

                return new ExtractedStyle(parseItem.reqArgCount, fontSize2, fontFace2, isBold2, isItalic2);
            }

            if (parseItem.value.equals("\\footnote")) {

                // Post-increment: the first footnote uses 1 and leaves footNoteNumber at 2.
                int currentFootnoteNumber = footNoteNumber++;

                // The inline marker carries the number in the current style. Its footNote list
                // gets a plain 10 pt copy of the number followed by the rendered argument, so the
                // footnote text never enters the main displayItems list.
                DisplayItem displayItem = DisplayItemFactory.createText(currentFootnoteNumber + "", fontSize2, fontFace2, isBold2, isItalic2, ParseItemUtility.isNextWhitespace(parseItems, i));
                displayItem.isFootnoteNumber = true;
                displayItem.footNoteNumber = currentFootnoteNumber;

                DisplayItem displayItemFootNoteNumber = DisplayItemFactory.createText(currentFootnoteNumber + "", 10f, DisplayItem.FontFace.Default, false, false, false);
                displayItemFootNoteNumber.isFootnoteNumber = true;
                displayItem.footNote.add(displayItemFootNoteNumber);

                ArgInfo argInfo = ParseItemUtility.getReqArgs(parseItems, i);

                int x = 0;

                while (x < argInfo.parseItems.size()) {
                    ParseItem p = argInfo.parseItems.get(x);
                    p.parentInfo = new ParseItem.ParentInfo(parseItems, i);
                    boolean isNextWhitespace = ParseItemUtility.isNextWhitespace(argInfo.parseItems, x);
                    ExtractedStyle extractedStyle = extractDisplayItems(argInfo.parseItems, x, displayItem.footNote, fontSize2, fontFace2, isBold2, isItalic2, isNextWhitespace, false, environments);
                    x += extractedStyle.argCount + 1;
                }

                displayItems.add(displayItem);

                return new ExtractedStyle(parseItem.reqArgCount, fontSize2, fontFace2, isBold2, isItalic2);
            }

            // Only the argument content is emitted, in the current style; no format marker is
            // added for these two commands.
            if (parseItem.value.equals("\\centerline") ||
                    parseItem.value.equals("\\fbox")) {

                ArgInfo argInfo = ParseItemUtility.getReqArgs(parseItems, i);

                int x = 0;

                while (x < argInfo.parseItems.size()) {
                    ParseItem p = argInfo.parseItems.get(x);
                    p.parentInfo = new ParseItem.ParentInfo(parseItems, i);
                    boolean isNextWhitespace = ParseItemUtility.isNextWhitespace(argInfo.parseItems, x);
                    ExtractedStyle extractedStyle = extractDisplayItems(argInfo.parseItems, x, displayItems, fontSize2, fontFace2, isBold2, isItalic2, isNextWhitespace, false, environments);
                    x += extractedStyle.argCount + 1;

                }

                return new ExtractedStyle(parseItem.reqArgCount, fontSize2, fontFace2, isBold2, isItalic2);
            }

            // No early return here. After a BeforeHeader marker, the heading keeps bold 10 pt
            // style and falls through to the argument loop at the end of this method. No
            // AfterHeader marker follows.
            if (parseItem.value.equals("\\paragraph") ||
                    parseItem.value.equals("\\subparagraph")) {
                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.BeforeHeader));
                fontSize2 = 10f;
                isBold2 = true;
            }

            // A heading emits a BeforeHeader marker, an optional number prefix, the title in bold,
            // then AfterHeader. Starred variants skip the number and leave the counters untouched.
            if (parseItem.value.equals("\\chapter") ||
                    parseItem.value.equals("\\section") ||
                    parseItem.value.equals("\\subsection") ||
                    parseItem.value.equals("\\subsubsection")) {

                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.BeforeHeader));

                // Chapters start a new page and do not touch the section counters.
                if (parseItem.value.equals("\\chapter")) {
                    displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.PageBreak));
                    fontSize2 = 20.7f;
                }

                if (parseItem.value.equals("\\section")) {

                    boolean isStarred = parseItem.isStarred;

                    fontSize2 = 14.4f;

                    if (!isStarred) {
                        // Example: after two numbered sections the next prints "3 " and clears the
                        // subsection and subsubsection counters.
                        String sectionNumberText = ((sectionNumber + 1) + " ");
                        sectionNumber++;
                        subSectionNumber = 0;
                        subSubSectionNumber = 0;
                        displayItems.add(DisplayItemFactory.createText(sectionNumberText, 14.4f, fontFace, true, isItalic2, isSpaceAfterArg));
                    }
                }

                if (parseItem.value.equals("\\subsection")) {

                    boolean isStarred = parseItem.isStarred;

                    fontSize2 = 12;

                    if (!isStarred) {
                        // Example: in section 2, after one subsection, the next prints "2.2 ".
                        String subSectionNumberText = (sectionNumber + "." + (subSectionNumber + 1) + " ");
                        subSectionNumber++;
                        subSubSectionNumber = 0;
                        displayItems.add(DisplayItemFactory.createText(subSectionNumberText, 12f, fontFace, true, isItalic2, isSpaceAfterArg));
                    }
                }

                if (parseItem.value.equals("\\subsubsection")) {

                    if (!parseItem.isStarred) {
                        // Uses the higher counters as they stand; in section 2.2 the first one
                        // prints "2.2.1 ".
                        String subSubSectionNumberText = (sectionNumber + "." + subSectionNumber + "." + (subSubSectionNumber + 1) + " ");
                        subSubSectionNumber++;
                        displayItems.add(DisplayItemFactory.createText(subSubSectionNumberText, 10f, fontFace, true, isItalic2, isSpaceAfterArg));
                    }

                    fontSize2 = 10f;
                }

                ArgInfo argInfo = ParseItemUtility.getReqArgs(parseItems, i);

                int x = 0;

                while (x < argInfo.parseItems.size()) {
                    ParseItem p = argInfo.parseItems.get(x);
                    p.parentInfo = new ParseItem.ParentInfo(parseItems, i);
                    boolean isNextWhitespace = ParseItemUtility.isNextWhitespace(argInfo.parseItems, x);
                    // Title items are forced bold, whatever the incoming style.
                    ExtractedStyle extractedStyle = extractDisplayItems(argInfo.parseItems, x, displayItems, fontSize2, fontFace2, true, isItalic2, isNextWhitespace, false, environments);
                    x += extractedStyle.argCount + 1;
                }

                displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.AfterHeader));

                // The returned style is bold at the heading size, and a surrounding block loop
                // passes it on to the following siblings.
                return new ExtractedStyle(parseItem.reqArgCount, fontSize2, fontFace2, true, isItalic2);
            }
        }

        // Style declarations that pass the supported-command check only change the working style,
        // which goes to processSimpleItem and is returned. Sizes run from 29.9 pt for \HUGE down
        // to 5 pt for \tiny, with \normalsize at 10 pt. processSimpleItem does not handle these
        // commands, so outside a block their arguments are rendered by the loop below in the new
        // style.
        if (parseItem.value.equals("\\bfseries")) {
            isBold2 = true;
        }

        if (parseItem.value.equals("\\HUGE")) {
            fontSize2 = 29.9f;
        }

        if (parseItem.value.equals("\\Huge")) {
            fontSize2 = 24.9f;
        }

        if (parseItem.value.equals("\\huge")) {
            fontSize2 = 20.7f;
        }

        if (parseItem.value.equals("\\LARGE")) {
            fontSize2 = 17.3f;
        }

        if (parseItem.value.equals("\\Large")) {
            fontSize2 = 14.4f;
        }

        if (parseItem.value.equals("\\large")) {
            fontSize2 = 12;
        }

        if (parseItem.value.equals("\\small")) {
            fontSize2 = 9f;
        }

        if (parseItem.value.equals("\\footnotesize")) {
            fontSize2 = 8f;
        }

        if (parseItem.value.equals("\\scriptsize")) {
            fontSize2 = 7f;
        }

        if (parseItem.value.equals("\\ssmall")) {
            fontSize2 = 6f;
        }

        if (parseItem.value.equals("\\tiny")) {
            fontSize2 = 5f;
        }

        if (parseItem.value.equals("\\textbf")) {
            isBold2 = true;
        }

        if (parseItem.value.equals("\\texttt")) {
            fontFace2 = DisplayItem.FontFace.Typewriter;
        }

        if (parseItem.value.equals("\\textit") ||
                parseItem.value.equals("\\em") ||
                parseItem.value.equals("\\emph")) {
            isItalic2 = true;
        }

        if (parseItem.value.equals("\\normalsize")) {
            fontSize2 = 10;
        }

        // The trailing-space flag for simple items is computed from the item's neighbour, not
        // taken from isSpaceAfterArg.
        boolean nextWhitespace = ParseItemUtility.isNextWhitespace(parseItems, i);

        SimpleItemInfo simpleItemInfo = processSimpleItem(parseItems, i, displayItems, fontSize2, fontFace2, isBold2, isItalic2, nextWhitespace, environments);

        // Inside a block, an unhandled command stops here with argCount 0. The block loop then
        // steps on to the command's argument items, which render in the returned style.
        if (simpleItemInfo.isProcessed || isBlock) {
            return new ExtractedStyle(simpleItemInfo.argCount, fontSize2, fontFace2, isBold2, isItalic2);
        }

        // Check if we can process one of the args:

        ArgInfo argInfo = ParseItemUtility.getReqArgs(parseItems, i);

        // Renders the required arguments from getReqArgs in the working style. Simple items skip
        // their own argCount, other commands recurse and skip their reqArgCount, and blocks
        // recurse as block content. The final x++ steps past the item itself.
        int x = 0;

        while (x < argInfo.parseItems.size()) {

            ParseItem p = argInfo.parseItems.get(x);
            p.parentInfo = new ParseItem.ParentInfo(parseItems, i);

            boolean isNextSpace = ParseItemUtility.isNextWhitespace(argInfo.parseItems, x);
            SimpleItemInfo arg = processSimpleItem(argInfo.parseItems, x, displayItems, fontSize2, fontFace2, isBold2, isItalic2, isNextSpace , environments);

            if (arg.isProcessed) {
                x += arg.argCount;
            } else {

                if (p.type == TokenType.COMMAND && argInfo.parseItems.size() > 0) {
                    // The recursive result is ignored, so a declaration inside one argument item
                    // does not restyle the later ones.
                    extractDisplayItems(argInfo.parseItems, x, displayItems, fontSize2, fontFace2, isBold2, isItalic2, isSpaceAfterArg , false, environments);
                    x += p.reqArgCount;
                } else if (p.type == TokenType.BLOCK) {
                    extractDisplayItems(argInfo.parseItems, x, displayItems, fontSize2, fontFace2, isBold2, isItalic2, isSpaceAfterArg, true, environments);
                }
            }

            x++;
        }

        // The skip count covers the command's arguments, which were already rendered above.
        int numberOfArgs = ParseItemUtility.getArgCount(parseItems, i);

        return new ExtractedStyle(numberOfArgs, fontSize2, fontFace2, isBold2, isItalic2);
    }

    /**
     * Top-level entry for the item at i. It emits a paragraph marker when one is needed, renders
     * the item, and returns how many following items the caller should skip. Commands and blocks
     * start from the default style (10 pt, default face, neither bold nor italic), so declarations
     * never carry across top-level items.
     */
    public int processParseItem(List<DisplayItem> displayItems, List<ParseItem> parseItems, int i, List<String> environments) {

        ParseItem parseItem = parseItems.get(i);

        // A blank line (two newline spaces just before i) that follows text or math starts a
        // paragraph. \noindent gives a plain NewLine and anything else an IndentLine. The guard
        // needs i >= 3, so a blank line formed by items 0 and 1 never triggers it.
        if (parseItems.size() >= 3 && i >= 3) {
            if (isDoubleNewline(parseItems.get(i - 1), parseItems.get(i - 2))) {
                if (displayItems.size() > 0 && (displayItems.get(displayItems.size() - 1).type == DisplayItem.Type.Text || displayItems.get(displayItems.size() - 1).type == DisplayItem.Type.Math)) {
                    if (parseItem.type == TokenType.COMMAND && parseItem.value.equals("\\noindent")) {
                        DisplayItem displayItem = new DisplayItem(DisplayItem.Type.Format);
                        displayItem.formatType = DisplayItem.FormatType.NewLine;
                        displayItems.add(displayItem);
                    } else {
                        DisplayItem displayItem = new DisplayItem(DisplayItem.Type.Format);
                        displayItem.formatType = DisplayItem.FormatType.IndentLine;
                        displayItems.add(displayItem);
                    }
                }
            }
        }

        // Text and bracket items use the two-argument createText with only the trailing-space
        // flag, then fall through to the final return 0.
        if (parseItem.type == TokenType.TEXT ||
                parseItem.type == TokenType.L_BRACKET ||
                parseItem.type == TokenType.R_BRACKET) {
            boolean isNextWhitespace = ParseItemUtility.isNextWhitespace(parseItems, i);
            displayItems.add(DisplayItemFactory.createText(parseItem.value, isNextWhitespace));
        }

        if (parseItem.type == TokenType.MATH) {
            int numberOfSkips = mathGenerator.create(parseItems, i, displayItems, environments);
            return numberOfSkips;
        }

        // A block that follows a command on the same line is not rendered on its own here.
        if (parseItem.type == TokenType.BLOCK && !isBlockAfterCommand(parseItems, i)) {

            List<DisplayItem> displayItems2 = new ArrayList<>();

            extractDisplayItems(parseItems, i, displayItems2, 10f, DisplayItem.FontFace.Default, false, false, ParseItemUtility.isNextWhitespace(parseItems, i), true, environments);
            displayItems.addAll(displayItems2);
        }

        if (parseItem.type == TokenType.COMMAND) {

            List<DisplayItem> displayItems2 = new ArrayList<>();

            ExtractedStyle extractedStyle = extractDisplayItems(parseItems, i, displayItems2, 10f, DisplayItem.FontFace.Default, false, false, ParseItemUtility.isNextWhitespace(parseItems, i), false, environments);
            displayItems.addAll(displayItems2);
            // Only the skip count is returned; any style the command set is dropped.
            return extractedStyle.argCount;
        }

        return 0;
    }

    /**
     * Restores every counter, depth and map to its starting state; otherwise the numbering keeps
     * growing across calls.
     */
    public void reset() {
        this.sectionNumber = 0;
        this.subSectionNumber = 0;
        this.subSubSectionNumber = 0;
        this.listItemCount = 0;
        this.itemizeLevel = 0;
        this.enumerateLevel = 0;
        this.itemizeNumberMap = new HashMap<>();
        this.enumerateNumberMap = new HashMap<>();
        this.footNoteNumber = 1;
    }

    /**
     * Result of extractDisplayItems: how many following items to skip and the style in effect
     * after the item.
     */
    public static class ExtractedStyle {

        public int argCount;
        public float fontSize;
        public DisplayItem.FontFace fontFace;
        public boolean isBold;
        public boolean isItalic;

        public ExtractedStyle(int argCount, float fontSize, DisplayItem.FontFace fontFace, boolean isBold, boolean isItalic) {
            this.argCount = argCount;
            this.fontSize = fontSize;
            this.fontFace = fontFace;
            this.isBold = isBold;
            this.isItalic = isItalic;
        }
    }

    /**
     * Result of processSimpleItem: whether the item was handled and how many following items it
     * consumed.
     */
    public static class SimpleItemInfo {

        public boolean isProcessed = false;
        public int argCount = 0;

        public static SimpleItemInfo create(boolean isProcessed, int argCount) {
            SimpleItemInfo simpleItemInfo = new SimpleItemInfo();
            simpleItemInfo.isProcessed = isProcessed;
            simpleItemInfo.argCount = argCount;
            return simpleItemInfo;
        }
    }
}
