/*
 * Handles commands that take their arguments from the items following the command at index in the
 * flat list. Author, date and title keep the items of the first block in PdfState; \renewcommand
 * replaces one of the fixed caption and heading texts in PdfState with the text of its second
 * block, and \setlength sets the paragraph indent in Constant. Bad input is reported as a warning
 * in PdfState.messages and the command is otherwise ignored.
 */
package dorberix.verbnox.parser;

import java.util.List;

import dorberix.verbnox.lexer.TokenType;
import dorberix.verbnox.pdf.PdfState;
import dorberix.verbnox.utility.Constant;
import dorberix.verbnox.utility.MetaInfo;
import dorberix.verbnox.utility.NumberUtility;
import dorberix.verbnox.utility.VerbnoxMessage;

public class CommandUtility {
    public static void processAuthor(List<ParseItem> items, int index) {
        ArgInfo argInfo = ParseItemUtility.getReqArgs(items, index);
        PdfState.authorBlock = argInfo.parseItems;
    }

    public static void processDate(List<ParseItem> items, int index) {
        ArgInfo argInfo = ParseItemUtility.getReqArgs(items, index);
        PdfState.dateBlock = argInfo.parseItems;
    }

    public static void processRenewcommand(List<ParseItem> items, int index) {
        ArgInfo argInfo = ParseItemUtility.getReqArgs(items, index);

        // The first block must hold exactly one item, the name being redefined.
        if (argInfo.parseItems.size() != 1) {
            warn("The argument of command \\renewcommand is not a single command. Use it like this: \\renewcommand{\\figurename}{Figur}.",
                    items.get(index).metaInfo);
            return;
        }

        ParseItem item = argInfo.parseItems.get(0);
        // The new text comes from the block after the first, argInfo.argCount items past index:
        // for \renewcommand{\figurename}{Figur} that count is 1, so getText reads the block after
        // it. An unknown name or a non-command item changes nothing.
        if (item.type == TokenType.COMMAND && item.value.equals("\\figurename")) {
            PdfState.textFigure = ParseItemUtility.getText(items, argInfo.argCount + index, true).text;
        }
        if (item.type == TokenType.COMMAND && item.value.equals("\\tablename")) {
            PdfState.textTable = ParseItemUtility.getText(items, argInfo.argCount + index, true).text;
        }
        if (item.type == TokenType.COMMAND && item.value.equals("\\refname")) {
            PdfState.textReferences = ParseItemUtility.getText(items, argInfo.argCount + index, true).text;
        }
        // Both \refname and \bibname set the same references heading.
        if (item.type == TokenType.COMMAND && item.value.equals("\\bibname")) {
            PdfState.textReferences = ParseItemUtility.getText(items, argInfo.argCount + index, true).text;
        }
        if (item.type == TokenType.COMMAND && item.value.equals("\\abstractname")) {
            PdfState.textAbstract = ParseItemUtility.getText(items, argInfo.argCount + index, true).text;
        }
    }

    public static void processSetLength(List<ParseItem> items, int index) {
        ArgInfo arg = ParseItemUtility.getReqArgs(items, index);
        // Only \parindent is accepted; its value is parsed from the block after the first, as in
        // \setlength{\parindent}{2em}, and only the number field of the result is stored.
        if (arg.parseItems.size() > 0) {
            ParseItem item = arg.parseItems.get(0);
            if (item.type == TokenType.COMMAND) {
                if (item.value.equals("\\parindent")) {
                    TextInfo textInfo = ParseItemUtility.getText(items, index + arg.argCount, true);
                    if (textInfo.text.length() > 0) {
                        // Any parse failure becomes a warning and leaves FIRST_WORD_PADDING
                        // unchanged.
                        try {
                            Constant.FIRST_WORD_PADDING = NumberUtility.getNumberUnit(textInfo.text).number;
                        } catch (Exception e) {
                            warn("Could not parse command " + item.value + ".", item.metaInfo);
                        }
                    }
                    else {
                        warn("The second argument of command " + item.value + " is invalid.", item.metaInfo);
                    }
                } else {
                    warn("The argument " + item.value + " of command \\setlength is not supported.", item.metaInfo);
                }
            }
            else {
                warn("The argument of command " + item.value + " is no command.", item.metaInfo);
            }
        }
        else {
            // The warning points at the \setlength command itself, as there is no argument item to
            // locate.
            warn("The command \\setlength has no argument.", items.get(index).metaInfo);
        }
    }

    public static void processTitle(List<ParseItem> items, int index) {
        ArgInfo argInfo = ParseItemUtility.getReqArgs(items, index);
        PdfState.titleBlock = argInfo.parseItems;
    }

    /**
     * Adds a Warn-level message tagged with this class and the given location.
     */
    private static void warn(String message, MetaInfo info) {
        PdfState.messages.add(new VerbnoxMessage(
                message,
                VerbnoxMessage.Level.Warn,
                VerbnoxMessage.Location.CommandUtility, info));
    }
}
