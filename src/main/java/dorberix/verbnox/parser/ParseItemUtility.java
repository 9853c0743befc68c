/*
 * Measures and reads command arguments in a flat list of parse items, where a command may be
 * followed by spaces, a bracketed optional argument and a BLOCK item whose children form the
 * required argument. The counts returned are how many sibling items an argument spans, which
 * callers add to a command's index to skip it or reach the next argument. getText flattens
 * argument items to plain text, and isNextWhitespace decides whether a space follows an item,
 * stepping out to the parent list when the item ends a block.
 */
package dorberix.verbnox.parser;

import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.lexer.TokenType;

public class ParseItemUtility {
    /**
     * Each required argument is searched where the previous one ended. Example: for \frac, space,
     * block, block the first call spans 2 items and the second 1, giving 3; a missing argument
     * adds 0, so the next search starts at the same place.
     */
    public static int getArgCount(List<ParseItem> items, int target) {
        ParseItem item = items.get(target);

        int argCount = 0;
        for (int i = 0; i < item.reqArgCount; i++) {
            ArgInfo arg = getReqArgs(items, target + argCount);
            argCount += arg.argCount;
        }

        return argCount;
    }

    public static ParseItem getFirstArg(List<ParseItem> items, int target) {
        ArgInfo arg = getReqArgs(items, target);
        if (arg.parseItems.size() > 0) {
            return arg.parseItems.get(0);
        }
        return null;
    }

    public static int getOptArgCount(List<ParseItem> items, int target) {
        ArgInfo argInfo = getOptArgs(items, target, true);
        return argInfo.argCount;
    }

    /**
     * Scans from target+1: each space and each item inside [ ] counts, and the closing ] adds one,
     * so [, a, ] gives items a and count 3. A newline anywhere, another item before [, or no
     * closing ] gives an empty result with count 0; a block before [ ends with only the spaces
     * counted. With requireBlockStartingWithOpt true, spaces are also put into the items.
     */
    public static ArgInfo getOptArgs(List<ParseItem> items, int target, boolean requireBlockStartingWithOpt) {
        List<ParseItem> innerItems = new ArrayList<>();

        int argCount = 0;
        boolean inOpt = false;
        for (int i = target + 1; i < items.size(); i++) {
            ParseItem item = items.get(i);

            if (item.type == TokenType.SPACE) {
                if (item.value.equals("\n")) {
                    return new ArgInfo(new ArrayList<>(), 0);
                }
                argCount++;
                if (!requireBlockStartingWithOpt)
                    continue;
            } else if (!inOpt && item.type == TokenType.BLOCK) {
                return new ArgInfo(innerItems, argCount);
            } else if (item.type == TokenType.L_BRACKET) {
                inOpt = true;
                argCount++;
                continue;
            } else if (item.type == TokenType.R_BRACKET) {
                return new ArgInfo(innerItems, argCount + 1);
            } else if (!inOpt)
                return new ArgInfo(new ArrayList<>(), 0);
            else
                argCount++;

            innerItems.add(item);
        }
        return new ArgInfo(new ArrayList<>(), 0);
    }

    public static ArgInfo getReqArgs(List<ParseItem> items, int target) {
        ArgInfo optArgInfo = getOptArgs(items, target, false);

        // The count includes any optional arguments before the block.
        int argCount = 0;
        // Only a non-empty optional argument is skipped; spaces counted before a block without one
        // are counted again by the loop below.
        if (optArgInfo.parseItems.size() > 0) {
            argCount = optArgInfo.argCount;
        }

        int i = target + argCount;
        // Example: for [, s, ], block after target the option gives 3 and the block 1, so the
        // count is 4 and the block's children are returned.
        while (++i < items.size()) {
            ParseItem child = items.get(i);

            if (child.type == TokenType.SPACE) {
                argCount++;
            } else if (child.type == TokenType.BLOCK) {
                argCount++;
                return new ArgInfo(child.reqArgs, argCount);
            } else {
                return new ArgInfo(new ArrayList<>(), 0);
            }
        }
        return new ArgInfo(new ArrayList<>(), 0);
    }

    public static TextInfo getText(List<ParseItem> items) {
        return getText(items, -1, true);
    }

    public static TextInfo getText(List<ParseItem> items, int target, boolean requireBlockStartingWithOpt) {
        ArgInfo argInfo;

        // A target of -1 means items itself is the argument; otherwise the flag picks the block
        // after target or its bracketed argument, the latter with spaces kept.
        if (target != -1) {
            if (requireBlockStartingWithOpt) {
                argInfo = getReqArgs(items, target);
            } else {
                argInfo = getOptArgs(items, target, true);
            }
        } else {
            argInfo = new ArgInfo(items, 0);
        }
        StringBuilder text = new StringBuilder();

        // Only text, brackets and script signs keep their values, and each space, newline
        // included, becomes one blank; commands, math, comments and nested blocks are dropped.
        for (ParseItem item : argInfo.parseItems) {
            if (item.type == TokenType.TEXT || item.type == TokenType.L_BRACKET || item.type == TokenType.R_BRACKET ||
                    item.type == TokenType.SUPER_SCRIPT || item.type == TokenType.SUB_SCRIPT) {
                text.append(item.value);
            }
            if (item.type == TokenType.SPACE) {
                text.append(" ");
            }
        }
        return new TextInfo(text.toString(), argInfo.argCount);
    }

    /**
     * Returns how many items to skip up to a following block, or 0 if no block follows.
     */
    public static int ignoreReqArgs(List<ParseItem> items, int target) {
        // count starts at 1 for the block and grows by one per space, so target, space, block
        // gives 2.
        int i = target + 1;
        int count = 1;
        while (i < items.size()) {
            TokenType child = items.get(i).type;
            if (child == TokenType.SPACE) {
                i++;
                count++;
                continue;
            } else if (child == TokenType.BLOCK) {
                return count;
            }
            break;
        }
        return 0;
    }

    /**
     * Counts one item per required argument, so a command with a space before its block is not
     * taken as last.
     */
    private static boolean isLastCommandInBlock(List<ParseItem> items, int target) {
        if (target == items.size() - 1)
            return true;

        ParseItem item = items.get(target);
        return item.type == TokenType.COMMAND && target + item.reqArgCount == items.size() - 1;
    }

    /**
     * Starts at target itself, not after it, and skips spaces.
     */
    public static boolean isNextBlock(List<ParseItem> items, int target) {
        int i = target;
        while (i < items.size()) {
            TokenType child = items.get(i).type;
            if (child == TokenType.SPACE) {
                i++;
                continue;
            } else if (child == TokenType.BLOCK) {
                return true;
            }
            break;
        }
        return false;
    }

    public static boolean isNextWhitespace(List<ParseItem> items, int target) {
        if (target > items.size() - 1)
            return false;

        ParseItem.ParentInfo parentInfo = items.get(target).parentInfo;
        // When the item ends its block, whitespace after the enclosing block item in the parent
        // list decides.
        if (isLastCommandInBlock(items, target) && parentInfo != null) {
            return isNextWhitespace(parentInfo.items, parentInfo.index);
        }

        // For a command the check skips its block: with \textbf, block, space it looks at the item
        // after the block.
        if (items.get(target).type == TokenType.COMMAND) {
            int argCount = getReqArgs(items, target).argCount;
            if (target < items.size() - 1 - argCount) {
                ParseItem nextItem = items.get(target + 1 + argCount);
                return nextItem != null && nextItem.type == TokenType.SPACE;
            }
        }
        if (target < items.size() - 1) {
            ParseItem nextItem = items.get(target + 1);
            return nextItem != null && nextItem.type == TokenType.SPACE;
        }
        return false;
    }
}
