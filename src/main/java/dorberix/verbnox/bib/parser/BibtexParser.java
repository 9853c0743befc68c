/*
 * Turns the token list from BibtexLexer into BibtexEntry objects by walking it with one cursor,
 * currentPosition, shared between parse and match. parse skips tokens until an ENTRY_TYPE, then
 * expects '{', a key STRING, and a sequence of name = value fields up to the closing '}'. Field
 * values are kept as lists of ParseItemBib pieces rather than joined text. Mismatches found by
 * match throw RuntimeException, while an unexpected token where a field name should be throws
 * ParseException.
 */
package dorberix.verbnox.bib.parser;

import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.bib.lexer.TokenBib;
import dorberix.verbnox.bib.lexer.TokenTypeBib;
import dorberix.verbnox.parser.ParseException;

public class BibtexParser {
    private List<TokenBib> tokens;
    private int currentPosition;

    public BibtexParser(List<TokenBib> tokens) {
        this.tokens = tokens;
        currentPosition = 0;
    }

    /**
     * Consumes one token of the expected type after stepping over SPACE tokens. On success
     * currentPosition ends just past the matched token. If only spaces remain, the cursor stops on
     * the last one and the SPACE check below reports the missing token.
     */
    private void match(TokenTypeBib expectedType) {
        if (currentPosition >= tokens.size())
        {
            throw new RuntimeException("Reached end. Expected " + expectedType + " token.");
        }
        TokenBib currentToken = tokens.get(currentPosition);
        // skip spaces, stopping on the first non-space token
        while (currentToken.getType() == TokenTypeBib.SPACE && currentPosition + 1 < tokens.size())
        {
            currentPosition++;
            currentToken = tokens.get(currentPosition);
        }
        if (currentToken.getType() == TokenTypeBib.SPACE)
        {
            throw new RuntimeException("Expected " + expectedType + " token.");
        }
        if (currentToken.getType() != expectedType) {
            throw new RuntimeException("Expected " + expectedType + " token.");
        }
        currentPosition++;
    }

    public List<BibtexEntry> parse() throws ParseException {
        List<BibtexEntry> result = new ArrayList<>();
        while (currentPosition < tokens.size()) {
            TokenBib currentToken = tokens.get(currentPosition);
            if (currentToken.getType() != TokenTypeBib.SPACE)
            {
                if (currentToken.getType() == TokenTypeBib.ENTRY_TYPE) {
                    String entryType = currentToken.getValue();
                    currentPosition++;
                    match(TokenTypeBib.L_CURLY);
                    // match checks that the first non-space token after '{' is a STRING, and the
                    // key is read from it.
                    match(TokenTypeBib.STRING);
                    // match has already advanced past the key, so the key token sits one position
                    // back.
                    currentToken = tokens.get(currentPosition - 1);
                    BibtexEntry entry = new BibtexEntry(entryType, currentToken.getValue());
                    result.add(entry);
                    // Steps over the comma that follows the key in "@book{key, ...", if it comes next.
                    if (currentPosition < tokens.size() && tokens.get(currentPosition).getType() == TokenTypeBib.COMMA)
                        currentPosition++;

                    List<ParseItemBib> value = new ArrayList<>();
                    while (currentPosition < tokens.size()) {
                        currentToken = tokens.get(currentPosition);
                        // Commas between fields and any spaces are skipped here, so a trailing
                        // comma before '}' or blank lines between fields are accepted.
                        if (currentToken.getType() == TokenTypeBib.COMMA || currentToken.getType() == TokenTypeBib.SPACE) {
                            currentPosition++;
                            continue;
                        }
                        else if (currentToken.getType() == TokenTypeBib.STRING)
                        {
                            // A STRING in this position is a field name; the tokens after '='
                            // decide how much of the stream belongs to its value.
                            String fieldName = currentToken.getValue();
                            List<ParseItemBib> fieldValue = new ArrayList<>();
                            currentPosition++;
                            match(TokenTypeBib.EQUALS);
                            currentToken = tokens.get(currentPosition);//skip spaces!!!
                            // As in match, this stops on the last token if only spaces remain, so
                            // the value checks below see that token.
                            while (currentToken.getType() == TokenTypeBib.SPACE && currentPosition + 1 < tokens.size())
                            {
                                currentPosition++;
                                currentToken = tokens.get(currentPosition);
                            }
                            if (currentToken.getType() == TokenTypeBib.L_CURLY)
                            {
                                currentPosition++;
                                // Brace depth of the value; the opening brace counts as 1, so
                                // nested groups such as {The {GPU} era} are read up to the
                                // matching outer '}'. The nested braces themselves are not stored:
                                // for that example the value holds STRING The, SPACE, STRING GPU,
                                // SPACE, STRING era.
                                int parseCurlies = 1;
                                while (currentPosition < tokens.size())
                                {
                                    currentToken = tokens.get(currentPosition);
                                    if (currentToken.getType() == TokenTypeBib.L_CURLY)
                                    {
                                        parseCurlies++;
                                    }
                                    else if (currentToken.getType() == TokenTypeBib.R_CURLY)
                                    {
                                        parseCurlies--;
                                        if (parseCurlies == 0)
                                        {
                                            // Leaves currentPosition on the closing brace; the
                                            // increment after the field is built moves past it.
                                            break;
                                        }
                                    }
                                    else
                                    {
                                        fieldValue.add(new ParseItemBib(currentToken.getType(), currentToken.getValue()));
                                    }
                                    currentPosition++;
                                }
                            }
                            else if (currentToken.getType() == TokenTypeBib.QUOTE)
                            {
                                currentPosition++;
                                while (currentPosition < tokens.size())
                                {
                                    currentToken = tokens.get(currentPosition);
                                    // A quoted value ends at the next QUOTE token; braces inside
                                    // are kept as L_CURLY and R_CURLY pieces, since no depth is
                                    // tracked here.
                                    if (currentToken.getType() == TokenTypeBib.QUOTE)
                                    {
                                        break;
                                    }
                                    else
                                    {
                                        fieldValue.add(new ParseItemBib(currentToken.getType(), currentToken.getValue()));
                                    }
                                    currentPosition++;
                                }
                            }
                            else if (currentToken.getType() == TokenTypeBib.STRING)
                            {
                                // A bare value such as year = 2020 is one STRING token, stored as
                                // a single piece, and the increment after the field steps over it.
                                // Any other token here leaves the field with an empty value and is
                                // skipped by that same increment.
                                fieldValue.add(new ParseItemBib(currentToken.getType(), currentToken.getValue()));
                            }
                            BibtexField field = new BibtexField(fieldName, fieldValue);
                            entry.fields.add(field);
                            currentPosition++;
                        }
                        else if (currentToken.getType() == TokenTypeBib.R_CURLY)
                        {
                            // The entry's closing '}' ends the field loop with the cursor on it;
                            // the outer loop's increment then steps past it.
                            break;
                        }
                        else
                        {
                            // Reached for tokens such as '=', a QUOTE or a new ENTRY_TYPE where a
                            // field name or '}' should be.
                            throw new ParseException("Unexpected token " + currentToken.getType());
                        }
                    }
                }
                else
                {
                    // Tokens outside entries are passed here, one per step.
                    currentPosition++;
                    continue;
                }
            }
            currentPosition++;
        }
        return result;
    }
}
