/*
 * Converts the tokens of one formula into a tree of display items. create opens a centered block
 * for display formulas and hands off to createRec, which walks tokens until the closing delimiter.
 * Along the way it turns characters into single text items and commands into symbols from a table
 * read from the math.txt asset, while \frac and \sqrt become container items with nested lists.
 * Sub- and superscripts are routed by getList into the preceding item's subScript or superScript
 * list, steered by one ExtInfo shared across all recursive calls. At the closing delimiter, the
 * collected list is wrapped in a single Math display item.
 */
package dorberix.verbnox.generator.math;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.generator.DisplayItem;
import dorberix.verbnox.generator.DisplayItemFactory;
import dorberix.verbnox.generator.DisplayItemUtility;
import dorberix.verbnox.lexer.TokenType;
import dorberix.verbnox.parser.ArgInfo;
import dorberix.verbnox.parser.ParseItem;
import dorberix.verbnox.parser.ParseItemProcessor;
import dorberix.verbnox.parser.ParseItemUtility;
import dorberix.verbnox.parser.TextInfo;
import dorberix.verbnox.pdf.PdfState;
import dorberix.verbnox.utility.Injector;
import dorberix.verbnox.utility.MetaInfo;
import dorberix.verbnox.utility.VerbnoxMessage;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;

public class MathGenerator
{
    private static final ILogger logger = LogManager.getLogger();

    /**
     * Command table shared by all instances and appended to by each constructor call.
     * getValueFromCommand returns the first match, so rows added by a later construction never
     * replace earlier ones.
     */
    private static final List<MathItem> mathItems = new ArrayList<>();

    private final DisplayItemUtility displayItemUtility;

    /**
     * Loads the command table during construction. If math.txt cannot be read, the error is only
     * logged, and table commands are then reported as unsupported.
     */
    public MathGenerator(
            Context context,
            DisplayItemUtility displayItemUtility)
    {
        this.displayItemUtility = displayItemUtility;

        readCommandsFromFile(context);
    }

    /**
     * Processes tokens from index + offset onward, appending to the mathItems parameter, which
     * shadows the static table. A top-level call ends at a math delimiter. Recursive calls over
     * argument lists run to the end of their list and return 0, and callers ignore that result.
     * offset grows by one per loop pass, plus whatever the sub-parsers report as consumed.
     */
    private int createRec(
            List<ParseItem> items,
            int index,
            int offset,
            List<DisplayItem> displayItems,
            List<DisplayItem> mathItems,
            List<String> envs,
            DisplayItem.CustomType customType,
            boolean isSqrt,
            ExtInfo extInfo)
    {
        // Last item of the current list, captured when a script marker is seen; getList hangs the
        // script's items under it.
        DisplayItem preceding = null;

        ParseItemProcessor parseItemProcessor = Injector.inject(ParseItemProcessor.class);

        while (index + offset < items.size())
        {
            ParseItem item = items.get(index + offset);

            boolean nextWhiteSpace = ParseItemUtility.isNextWhitespace(items, index + offset);

            // A closing delimiter ends the formula: the list collected so far becomes the content
            // of one Math item.
            MathType mathType = getMathType(items, index + offset);
            if (mathType != MathType.None)
            {
                DisplayItem mathItem = DisplayItemFactory.createMath();
                mathItem.isNextWhitespace = ParseItemUtility.isNextWhitespace(items, index + offset);
                mathItem.math = new MathInfo(mathItems);

                displayItems.add(mathItem);

                // Pairs with the CenteredBlockStart that create adds, since both decide display
                // versus inline through isMathInline.
                if (!isMathInline(items, index + offset))
                {
                    displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.CenteredBlockStop));
                }

                // For a $ delimiter this returns offset + 1, past the delimiter; for the \end of
                // an environment it returns offset unchanged.
                return ++offset - (mathType == MathType.Command ? 1 : 0);
            }

            switch (item.type)
            {
                case SUB_SCRIPT:
                {
                    // A single-token subscript applies to the next character only; if the next
                    // token is a block, the whole group becomes the script. mathPosition -1 marks
                    // subscript items.
                    extInfo.superSubScriptType = SuperSubScriptType.Single_Sub;

                    if (ParseItemUtility.isNextBlock(items, index + offset + 1))
                    {
                        extInfo.superSubScriptType = SuperSubScriptType.Block_Sub;
                    }
                    extInfo.mathPosition = -1;

                    if (mathItems.size() > 0)
                    {
                        preceding = mathItems.get(mathItems.size() - 1);
                    }
                    break;
                }

                case SUPER_SCRIPT:
                {
                    extInfo.superSubScriptType = SuperSubScriptType.Single_Super;

                    if (ParseItemUtility.isNextBlock(items, index + offset + 1))
                    {
                        extInfo.superSubScriptType = SuperSubScriptType.Block_Super;
                    }
                    extInfo.mathPosition = +1;

                    if (mathItems.size() > 0)
                    {
                        preceding = mathItems.get(mathItems.size() - 1);
                    }
                    break;
                }

                case BLOCK:
                {
                    // A group after a script goes into the preceding item's script list; a plain
                    // group is flattened into the current list.
                    List<DisplayItem> list = getList(extInfo.superSubScriptType, mathItems, preceding);

                    createRec(item.reqArgs,
                            0, 0,
                            displayItems, list, envs, customType, isSqrt, extInfo);

                    // The script ends with its group, so the next token goes back to the base
                    // line.
                    extInfo.superSubScriptType = SuperSubScriptType.None;
                    extInfo.mathPosition = 0;
                    break;
                }

                case COMMAND:
                {
                    boolean restore = false;

                    // A script before a command is promoted to block form, so every item the
                    // command produces lands in the script list. restore later clears that state
                    // for \frac and for unsupported commands; table symbols clear it below in any
                    // case.
                    if (extInfo.superSubScriptType == SuperSubScriptType.Single_Super)
                    {
                        extInfo.superSubScriptType = SuperSubScriptType.Block_Super;
                        restore = true;
                    }

                    if (extInfo.superSubScriptType == SuperSubScriptType.Single_Sub)
                    {
                        extInfo.superSubScriptType = SuperSubScriptType.Block_Sub;
                        restore = true;
                    }

                    if (item.value.equals("\\begin"))
                    {
                        List<DisplayItem> beginItems = new ArrayList<>();

                        // A nested environment inside math is rendered with font size 10 and
                        // default face. Its items go to the current list or the script list, and
                        // offset skips its arguments.
                        ParseItemProcessor.ExtractedStyle argInfo = parseItemProcessor.extractDisplayItems(
                                items, index + offset, beginItems, 10f, DisplayItem.FontFace.Default, false, false,
                                false, false, envs);
                        offset += argInfo.argCount;

                        List<DisplayItem> list = getList(extInfo.superSubScriptType, mathItems, preceding);
                        list.addAll(beginItems);
                    }
                    else
                    {
                        MathItem mathItem;

                        // Escaped space and braces bypass the table: the space is typed LETTER and
                        // the braces OTHER.
                        if (item.value.equals("\\ "))
                        {
                            mathItem = new MathItem(item.value, " ", MathTokenType.LETTER);
                        }
                        else if (item.value.equals("\\{"))
                        {
                            mathItem = new MathItem(item.value, "{", MathTokenType.OTHER);
                        }
                        else if (item.value.equals("\\}"))
                        {
                            mathItem = new MathItem(item.value, "}", MathTokenType.OTHER);
                        }
                        else if (item.value.equals("\\frac"))
                        {
                            List<DisplayItem> list = getList(extInfo.superSubScriptType, mathItems, preceding);
                            // fracRec returns the tokens its two arguments used; the offset++ at
                            // the loop end then steps past \frac itself.
                            offset += fracRec(items, index + offset, displayItems, list, envs, customType, isSqrt, extInfo);

                            if (restore)
                            {
                                extInfo.superSubScriptType = SuperSubScriptType.None;
                                extInfo.mathPosition = 0;
                            }
                            break;
                        }
                        else
                        {
                            mathItem = getValueFromCommand(item.value);
                        }

                        if (mathItem != null)
                        {
                            List<DisplayItem> list = getList(extInfo.superSubScriptType, mathItems, preceding);

                            // A table value of six characters that begins with a double quote
                            // holds a hex code. The four characters after the first two are parsed
                            // in base 16 into one char, so a value ending in 0041 becomes A. Other
                            // values are emitted as text unchanged.
                            if (mathItem.value.startsWith("\"") && mathItem.value.length() == 6)
                            {
                                String hexaValue = mathItem.value.substring(2);
                                int number = Integer.parseInt(hexaValue, 16);
                                char c = (char)number;

                                // \sqrt in this hex form becomes a container whose SqrtInfo list
                                // starts with the radical symbol and an empty root slot, followed
                                // by the radicand.
                                if (mathItem.cmd.equals("\\sqrt"))
                                {
                                    SqrtInfo sqrtInfo = new SqrtInfo();

                                    DisplayItem displayItem = DisplayItemFactory.createContainer();
                                    displayItem.sqrt = sqrtInfo;
                                    displayItem.sqrt.items.add(
                                            DisplayItemFactory.createTextMath("" + c,
                                                    mathItem.type, DisplayItem.CustomType.Sqrt, isSqrt, nextWhiteSpace,
                                                    extInfo.mathPosition));
                                    displayItem.sqrt.items.add(
                                            DisplayItemFactory.createTextMath("",
                                                    mathItem.type, DisplayItem.CustomType.SqrtRoot, false, false,
                                                    extInfo.mathPosition));

                                    list.add(displayItem);

                                    // An optional argument such as [3] fills the root slot with
                                    // its text, at three quarters of the slot's font size.
                                    ArgInfo argInfo = ParseItemUtility.getOptArgs(items, index + offset, false);
                                    if (argInfo.parseItems.size() > 0)
                                    {
                                        TextInfo textInfo = ParseItemUtility.getText(argInfo.parseItems);

                                        DisplayItem sqrtRoot = displayItem.sqrt.items.stream()
                                                .filter(x -> x.customType == DisplayItem.CustomType.SqrtRoot)
                                                .findFirst()
                                                .orElse(null);
                                        if (sqrtRoot != null)
                                        {
                                            sqrtRoot.fontSize *= 0.75f;
                                            sqrtRoot.value = textInfo.text;
                                        }

                                        offset += argInfo.argCount;
                                    }

                                    // The radicand is parsed into the same SqrtInfo list with
                                    // isSqrt true, so its items are flagged as lying under the
                                    // sign.
                                    argInfo = ParseItemUtility.getReqArgs(items, index + offset);
                                    if (argInfo.parseItems.size() > 0)
                                    {
                                        createRec(argInfo.parseItems, 0, 0, displayItems, displayItem.sqrt.items,
                                                envs, DisplayItem.CustomType.None, true, extInfo);

                                        offset += argInfo.argCount;
                                    }
                                }
                                else
                                {
                                    list.add(DisplayItemFactory.createTextMath(
                                            "" + c, mathItem.type, DisplayItem.CustomType.None,
                                            isSqrt, nextWhiteSpace, extInfo.mathPosition));
                                }
                            }
                            else
                            {
                                list.add(DisplayItemFactory.createTextMath(
                                        mathItem.value, mathItem.type, DisplayItem.CustomType.None,
                                        isSqrt, nextWhiteSpace, extInfo.mathPosition));
                            }

                            // Any pending script, single or promoted to block, ends after one
                            // symbol.
                            extInfo.superSubScriptType = SuperSubScriptType.None;
                            extInfo.mathPosition = 0;
                        }
                        else
                        {
                            // An unknown command is dropped with a warning. Its required arguments
                            // are skipped, so they do not appear as plain text.
                            warn("Command " + item.value + " not supported in math mode. Ignore.", item.metaInfo);

                            if (item.reqArgCount > 0)
                            {
                                offset += ParseItemUtility.ignoreReqArgs(items, index + offset);
                            }

                            if (restore)
                            {
                                extInfo.superSubScriptType = SuperSubScriptType.None;
                                extInfo.mathPosition = 0;
                            }
                        }
                    }
                    break;
                }

                case TEXT:
                case PIPE:
                case R_BRACKET:
                case L_BRACKET:
                {
                    // Each character becomes its own text item, typed LETTER for letters and OTHER
                    // otherwise.
                    for (int i = 0; i < item.value.length(); i++)
                    {
                        if (extInfo.superSubScriptType == SuperSubScriptType.None)
                        {
                            mathItems.add(DisplayItemFactory.createTextMath("" + item.value.charAt(i),
                                    getTokenType(item.value.charAt(i)), customType, isSqrt, nextWhiteSpace,
                                    extInfo.mathPosition));
                        }
                        else
                        {
                            List<DisplayItem> list = getList(extInfo.superSubScriptType, mathItems, preceding);

                            DisplayItem item1 = DisplayItemFactory.createTextMath("" + item.value.charAt(i),
                                    getTokenType(item.value.charAt(i)), customType, isSqrt, nextWhiteSpace,
                                    extInfo.mathPosition);
                            item1.mathPosition = extInfo.mathPosition;

                            list.add(item1);

                            // A single script takes just one character. For x^ followed by the
                            // TEXT token 23, the 2 goes into x's superScript and the 3 back onto
                            // the base line.
                            if (extInfo.superSubScriptType == SuperSubScriptType.Single_Super ||
                                    extInfo.superSubScriptType == SuperSubScriptType.Single_Sub)
                            {
                                extInfo.superSubScriptType = SuperSubScriptType.None;
                                extInfo.mathPosition = 0;
                            }
                        }
                    }

                    break;
                }

                // Spaces produce no item and leave a pending script in place.
                case SPACE:
                {
                    break;
                }

                // Any other token type cancels a pending script.
                default:
                {
                    extInfo.superSubScriptType = SuperSubScriptType.None;
                    extInfo.mathPosition = 0;
                    break;
                }
            } // switch

            offset++;
        }

        return 0;
    }

    /**
     * Reads the two required arguments after the \frac at index. If either is empty, it warns and
     * returns 0, consuming nothing. Otherwise it parses numerator and denominator into a FracInfo,
     * adds one container to mathItems, and returns the token count both arguments span.
     */
    private int fracRec(List<ParseItem> items,
                        int index,
                        List<DisplayItem> displayItems,
                        List<DisplayItem> mathItems,
                        List<String> envs,
                        DisplayItem.CustomType customType,
                        boolean isSqrt,
                        ExtInfo extInfo)
    {
        int offset = 0;

        ArgInfo argInfo = ParseItemUtility.getReqArgs(items, index + offset);
        ArgInfo argInfo2 = ParseItemUtility.getReqArgs(items, index + offset + argInfo.argCount);

        if (argInfo.parseItems.size() <= 0 | argInfo2.parseItems.size() <= 0)
        {
            warn("Command \\frac has not 2 required arguments. Ignore.", items.get(index).metaInfo);
            return 0;
        }

        FracInfo fracInfo = new FracInfo();

        // level records nesting depth: a fraction inside a numerator gets 1, one inside that gets
        // 2. The shared counter is decreased again before returning.
        fracInfo.level = extInfo.level;
        extInfo.level++;

        createRec(argInfo.parseItems,
                0, 0,
                displayItems, fracInfo.top, envs, customType, false, extInfo);

        offset += argInfo.argCount;

        // Both parts are parsed with isSqrt false; a fraction under a root is marked instead
        // through hasSqrtLine on its container.
        createRec(argInfo2.parseItems,
                0, 0,
                displayItems, fracInfo.bottom, envs, customType, false, extInfo);

        DisplayItem displayItem = DisplayItemFactory.createContainer();
        displayItem.hasSqrtLine = isSqrt;
        displayItem.frac = fracInfo;
        mathItems.add(displayItem);

        offset += argInfo2.argCount;

        extInfo.level--;
        return offset;
    }

    /**
     * Returns preceding's superScript or subScript when a script is pending and a preceding item
     * exists. Otherwise it returns the current list, so a script at the start of a list lands on
     * the base line.
     */
    private List<DisplayItem> getList(SuperSubScriptType superSubScriptType,
                                     List<DisplayItem> list,
                                     DisplayItem preceding)
    {
        List<DisplayItem> ret = list;

        if (superSubScriptType == SuperSubScriptType.Single_Super ||
                superSubScriptType == SuperSubScriptType.Block_Super)
        {
            if (preceding != null)
            {
                ret = preceding.superScript;
            }
        }
        else if (superSubScriptType == SuperSubScriptType.Single_Sub ||
                superSubScriptType == SuperSubScriptType.Block_Sub)
        {
            if (preceding != null)
            {
                ret = preceding.subScript;
            }
        }

        return ret;
    }

    /**
     * Returns Simple for a MATH token, Command for \begin or \end of math, equation or
     * displaymath, and None for anything else.
     */
    private static MathType getMathType(List<ParseItem> items, int index)
    {
        ParseItem item = items.get(index);

        if (item.type == TokenType.MATH)
        {
            return MathType.Simple;
        }
        else if (item.type == TokenType.COMMAND)
        {
            TextInfo textInfo = ParseItemUtility.getText(items, index, true);
            if ((item.value.equals("\\begin") || item.value.equals("\\end")) &&
                    (textInfo.text.equals("math") || textInfo.text.equals("equation") || textInfo.text.equals("displaymath")))
            {
                return MathType.Command;
            }
        }

        return MathType.None;
    }

    private static MathTokenType getTokenType(char c)
    {
        if (Character.isLetter(c))
        {
            return MathTokenType.LETTER;
        }
        else
        {
            return MathTokenType.OTHER;
        }
    }

    private static MathItem getValueFromCommand(String cmd)
    {
        for (MathItem item : mathItems)
        {
            if (item.cmd.equals(cmd))
            {
                return item;
            }
        }

        return null;
    }

    /**
     * $, \( and \) are inline, while \[ and \] are display. The math environment is inline, and
     * equation and displaymath are display. Any other token defaults to inline.
     */
    private static boolean isMathInline(List<ParseItem> items, int index)
    {
        ParseItem item = items.get(index);

        if (item.value.equals("$") ||
                item.value.equals("\\(") || item.value.equals("\\)"))
        {
            return true;
        }
        else if (item.value.equals("\\[") || item.value.equals("\\]"))
        {
            return false;
        }
        else if (item.type == TokenType.COMMAND)
        {
            TextInfo textInfo = ParseItemUtility.getText(items, index, true);
            if (item.value.equals("\\begin") || item.value.equals("\\end"))
            {
                if (textInfo.text.equals("math"))
                {
                    return true;
                }
                else if (textInfo.text.equals("equation") || textInfo.text.equals("displaymath"))
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Each line must split on single spaces into exactly two fields; other lines are skipped. A
     * first field starting with # marks a comment line. One starting with - switches the type of
     * the following entries to letter or other, starting from LETTER. Otherwise the second field
     * is the command and the first its value.
     */
    private static void readCommandsFromFile(Context context)
    {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(context.getAssets().open("math.txt"), StandardCharsets.UTF_8)))
        {
            String line;
            MathTokenType type = MathTokenType.LETTER;

            while ((line = in.readLine()) != null)
            {
                if (line.length() <= 0)
                {
                    continue;
                }

                String[] parts = line.split(" ");

                if (parts.length == 2)
                {
                    if (parts[0].startsWith("#"))
                    {
                        // Comment line, skip it.
                    }
                    else if (parts[0].startsWith("-"))
                    {
                        if (parts[1].equals("letter"))
                            type = MathTokenType.LETTER;
                        else if (parts[1].equals("other"))
                            type = MathTokenType.OTHER;
                    }
                    else
                    {
                        mathItems.add(new MathItem(parts[1], parts[0], type));
                    }
                }
            }
        }
        catch (IOException e)
        {
            logger.error(e, "[readCommandsFromFile] Could not read file: " + e.getMessage() + ".");
        }
    }

    /**
     * Attaches the token's metaInfo to the warning, alongside the MathGenerator location.
     */
    private static void warn(String message, MetaInfo metaInfo)
    {
        PdfState.messages.add(new VerbnoxMessage(message, VerbnoxMessage.Level.Warn,
                VerbnoxMessage.Location.MathGenerator, metaInfo));
    }

    /**
     * Starts just after the opening delimiter at index. For a \begin environment, offset starts at
     * 1, so the token at index + 1 is skipped as well. The returned count comes from createRec and
     * is measured from index + 1.
     */
    public int create(List<ParseItem> items, int index, List<DisplayItem> displayItems, List<String> envs)
    {
        DisplayItem.CustomType customType = DisplayItem.CustomType.None;
        boolean isSqrt = false;

        if (!isMathInline(items, index))
        {
            displayItems.add(DisplayItemFactory.createFormat(DisplayItem.FormatType.CenteredBlockStart));
        }

        List<DisplayItem> mathItems = new ArrayList<>();

        ExtInfo extInfo = new ExtInfo();

        MathType mathType = getMathType(items, index);
        
        return createRec(items, index + 1,
                (mathType == MathType.Command ? 1 : 0),
                displayItems, mathItems, envs, customType, isSqrt,
                extInfo);
    }

    /**
     * Parse state shared by all recursive calls for one formula: the pending script kind, the
     * vertical position given to new items (-1 sub, +1 super, 0 base), and the current fraction
     * depth.
     */
    private class ExtInfo
    {
        public SuperSubScriptType superSubScriptType = SuperSubScriptType.None;   // Default.
        public int mathPosition = 0;
        public int level = 0;
    }

    /**
     * The Single_ kinds apply to one character; the Block_ kinds apply to a whole group or to a
     * command's output.
     */
    private enum SuperSubScriptType
    {
        None,
        Single_Super,
        Block_Super,
        Single_Sub,
        Block_Sub
    }

    private enum MathType
    {
        None,
        Simple,
        Command
    }

    /**
     * Character class stored on text items and table rows; for table rows it is set by the - lines
     * of math.txt.
     */
    public enum MathTokenType
    {
        LETTER,
        OTHER
    }
}
