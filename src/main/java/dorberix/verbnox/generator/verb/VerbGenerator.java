/*
 * Reads the argument of a \verb command: after the command it skips spaces, requires a | item, and
 * joins the values of the items that follow up to the next |. A newline or any other item before
 * the opening | adds a warning to PdfState.messages and leaves the text empty.
 */
package dorberix.verbnox.generator.verb;

import java.util.List;

import dorberix.verbnox.lexer.TokenType;
import dorberix.verbnox.parser.ParseItem;
import dorberix.verbnox.parser.ParseItemUtility;
import dorberix.verbnox.pdf.PdfState;
import dorberix.verbnox.utility.VerbnoxMessage;

public class VerbGenerator {
    /**
     * Begins at the offset in verb.lookAhead and ends with it on the closing | (or past the list
     * end); a newline does not stop it, and a block adds only its children's text wrapped in
     * braces.
     */
    private static void readUntilNextDelimiter(List<ParseItem> items, int index, VerbItem verb){
        int offset = verb.lookAhead;
        while(index + offset < items.size()){
            ParseItem item = items.get(index + offset);
            if(item.type == TokenType.PIPE){
                break;
            }
            if(item.type == TokenType.BLOCK){
                verb.text += "{" + ParseItemUtility.getText(item.reqArgs).text + "}";
            }
            else {
                verb.text += item.value;
            }
            offset++;
        }
        verb.lookAhead = offset;
    }

    public VerbItem create(List<ParseItem> items, int index)
    {
        VerbItem item = new VerbItem();

        int offset = 1;
        while(index + offset < items.size()) {
            ParseItem next = items.get(index + offset);
            if(next.type == TokenType.SPACE && next.value.equals("\n")) {
                PdfState.messages.add(new VerbnoxMessage("\\verb ended by end of line.",
                        VerbnoxMessage.Level.Warn,
                        VerbnoxMessage.Location.VerbtUtility));
                item.lookAhead = offset;
                break;
            }
            if(next.type == TokenType.SPACE){
                offset++;
            } else if (next.type == TokenType.PIPE) {
                // Example: for \verb, space, |, a, | the offset is 3 here and 4 after reading,
                // with text a; if only spaces follow the command, lookAhead stays 0.
                item.lookAhead = offset + 1;
                readUntilNextDelimiter(items, index, item);
                break;
            } else {
                PdfState.messages.add(new VerbnoxMessage("\\verb only supports | as delimiter.",
                        VerbnoxMessage.Level.Warn,
                        VerbnoxMessage.Location.VerbtUtility));
                item.lookAhead = offset;
                break;
            }
        }
        return item;
    }
}
