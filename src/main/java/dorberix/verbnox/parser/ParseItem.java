/*
 * Node of the parse tree: a token kind and value, and for blocks the child items in reqArgs, which
 * getReqArgs hands out as an argument's content.
 */
package dorberix.verbnox.parser;

import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.lexer.TokenType;
import dorberix.verbnox.utility.MetaInfo;

public class ParseItem {
    public TokenType type;
    public String value;
    public List<ParseItem> reqArgs = new ArrayList<>();
    public boolean isStarred = false;
    /**
     * Number of required arguments a command takes; getArgCount and isLastCommandInBlock read it.
     */
    public int reqArgCount = 0;
    /**
     * The list holding the enclosing item and its index there; isNextWhitespace follows it to look
     * past the end of a block.
     */
    public ParentInfo parentInfo = null;

    public MetaInfo metaInfo;

    public ParseItem(TokenType type, String value, MetaInfo metaInfo) {
        this.type = type;
        this.value = value;
        this.metaInfo = metaInfo;
    }

    @Override
    public String toString() {
        if (type == TokenType.TEXT) {
            return "{TEXT} " + value;
        } else if (type == TokenType.COMMENT) {
            return "{COMMENT}";
        }
        final StringBuilder args = new StringBuilder();
        if (reqArgs.size() > 0) {
            args.append("REQ: ");
            for (ParseItem item : reqArgs) {
                args.append(item).append(" ");
            }
        }
        return "{" + type + ": " + value + "} " + args;
    }

    public static class ParentInfo {
        public List<ParseItem> items;
        public int index;

        public ParentInfo(List<ParseItem> items, int parentIndex) {
            this.items = items;
            this.index = parentIndex;
        }
    }
}
