/*
 * Items of one argument plus how many sibling items it spans after the command.
 */
package dorberix.verbnox.parser;

import java.util.List;

public class ArgInfo {
    public int argCount;
    public List<ParseItem> parseItems;

    public ArgInfo(List<ParseItem> parseItems, int argCount) {

        this.parseItems = parseItems;
        this.argCount = argCount;
    }
}
