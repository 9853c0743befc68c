package dorberix.verbtex.common.utility;

import dorberix.verbnox.lexer.TokenType;
import dorberix.verbnox.parser.ParseItem;

public class StringUtility {

    /**
     * Removes every leading and trailing CHARACTER_SEPARATOR, e.g. "/a/b/" becomes "a/b".
     */
    public static String trimSlash(String text) {
        int start = 0;
        int end = text.length();
        while (start < end && text.startsWith(Constant.CHARACTER_SEPARATOR, start))
            start++;
        while (end > start && text.startsWith(Constant.CHARACTER_SEPARATOR, end - 1))
            end--;
        return text.substring(start, end);
    }

    /**
     * Counts the spaces that start the line holding index, up to index.
     */
    public static int getWhitespaceCount(String text, int index) {
        int end = Math.min(index, text.length());
        int lineStart = end > 0 ? text.lastIndexOf('\n', end - 1) + 1 : 0;
        int count = 0;
        while (lineStart + count < end && text.charAt(lineStart + count) == ' ')
            count++;
        return count;
    }

    /**
     * Puts the umlaut of \" on the first letter of the item, e.g. "a" becomes an a with umlaut.
     * For a block the first item inside it is changed.
     */
    public static void replaceFirstUmlaut(ParseItem parseItem) {
        if (parseItem == null)
            return;

        if (parseItem.type == TokenType.BLOCK) {
            if (!parseItem.reqArgs.isEmpty())
                replaceFirstUmlaut(parseItem.reqArgs.get(0));
            return;
        }

        if (parseItem.type != TokenType.TEXT || parseItem.value == null || parseItem.value.isEmpty())
            return;

        int index = "aouAOUeiy".indexOf(parseItem.value.charAt(0));
        if (index >= 0)
            parseItem.value = "\u00e4\u00f6\u00fc\u00c4\u00d6\u00dc\u00eb\u00ef\u00ff".charAt(index) + parseItem.value.substring(1);
    }
}
