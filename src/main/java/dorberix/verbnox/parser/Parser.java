/*
 * Turns a token list into a flat list of parse items, then splices in the items of each \input or
 * \include file and loads the bibliography named by \bibliography or \addbibresource. parse drives
 * statement, which dispatches on the current token; for a curly block it recurses through reqArg,
 * so the block's content lands in that block's reqArgs. The fields nextToken, tokenIndex and
 * currentToken form a cursor shared by all these methods, and line advances on newline spaces and
 * on comments so each item is tagged for messages. Each included file is parsed by a fresh Parser,
 * while PdfState's static lists carry included-file names, messages and bib entries across all of
 * them.
 */
package dorberix.verbnox.parser;

import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.TexCommand;
import dorberix.verbnox.TexCommands;
import dorberix.verbnox.bib.lexer.BibtexLexer;
import dorberix.verbnox.bib.lexer.TokenBib;
import dorberix.verbnox.bib.parser.BibtexParser;
import dorberix.verbnox.lexer.Lexer;
import dorberix.verbnox.lexer.Token;
import dorberix.verbnox.lexer.TokenType;
import dorberix.verbnox.pdf.PdfState;
import dorberix.verbnox.pdf.ProjectInfo;
import dorberix.verbnox.utility.MetaInfo;
import dorberix.verbnox.utility.VerbnoxMessage;
import dorberix.verbtex.backend.model.BibData;
import dorberix.verbtex.backend.model.TextData;
import dorberix.verbtex.common.utility.StringUtility;

public class Parser {
    /**
     * Line counter used in MetaInfo; it starts at 1 and is bumped by newline SPACE tokens and
     * COMMENT tokens.
     */
    private int line = 1;
    private final String file;
    /**
     * Index of the next token to read, always one past currentToken after a nextToken call.
     */
    private int tokenIndex = 0;
    /**
     * Set by parse, so parse must run before any other method that reads tokens.
     */
    private List<Token> tokens = null;
    private Token currentToken = null;

    //===== constructor =====
    public Parser (String file) {
        this.file = file;
    }

    //===== public methods =====
    public List<ParseItem> parse(List<Token> tokens, ProjectInfo projectInfo) throws ParseException {
        // save token list and select first token
        this.tokens = tokens;
        // Loads the first token so currentToken is never null in the loop below; an empty token
        // list yields EOF at once and an empty result.
        nextToken();


        // parse list of statements
        List<ParseItem> parseItems = new ArrayList<>();

        // starts parsing at document level (no parent) and ends it upon EOF
        while (currentToken.type != TokenType.EOF) {
            // fill parseItems with delegated parsing
            statement(parseItems, null, TokenType.EOF);
        }

        // parses \input & \include
        // a missing or circular file stops all further processing
        int index = 0;
        // The list changes size as included files are spliced in, so the bound is read again on
        // every pass.
        while (index < parseItems.size()) {
            ParseItem parseItem = parseItems.get(index);

            if (parseItem.type == TokenType.COMMAND) {
                if (parseItem.value.equals("\\input") || parseItem.value.equals("\\include")) {
                    // The text returned for the command at index is used as the file name; e.g.
                    // \input{chapter1} gives chapter1, which becomes chapter1.tex below.
                    TextInfo textInfo = ParseItemUtility.getText(parseItems, index, true);
                    String texFileName = textInfo.text;

                    if (!texFileName.endsWith(".tex")) {
                        texFileName += ".tex";
                    }

                    // perform \input or \include
                    if (PdfState.parsedTexFiles.contains(texFileName)) {
                        // circular reference
                        warn("The .tex file was already processed. Circular reference found: " + texFileName + ".", parseItem.metaInfo);
                        // The name is recorded before any lookup, so a name already seen in any
                        // file, not only an enclosing one, ends here and returns the list with the
                        // remaining commands unexpanded.
                        return parseItems;
                    }
                    PdfState.parsedTexFiles.add(texFileName); // prevents endless recursion on circular includes

                    // find .tex file in projectInfo
                    texFileName = StringUtility.trimSlash(texFileName);
                    String texText = null;
                    // Linear search by id; the first matching file wins.
                    for (TextData textData : projectInfo.texFiles) {
                        if (textData.id.equals(texFileName)) {
                            texText = textData.text;
                            break;
                        }
                    }
                    if (texText == null) {
                        warn("Could not find .tex file: " + texFileName + ".", parseItem.metaInfo);
                        return parseItems;
                    }

                    // parse .tex
                    info("Process: " + texFileName + ".", parseItem.metaInfo);
                    // The sub-file gets its own Parser, so its line count restarts at 1 and its
                    // MetaInfo names that file; its own includes are expanded inside this call.
                    List<Token> subFileTokens = new Lexer().tokenize(texText);
                    List<ParseItem> subFileParser = new Parser(texFileName).parse(subFileTokens, projectInfo);

                    // actual inclusion
                    // remove everything from index until BLOCK is removed
                    TokenType tType;
                    // Removes the command item and every item after it up to and including the
                    // first BLOCK. At top level, statement stores a command and its following
                    // curly block as separate items; e.g. [\input, SPACE, BLOCK, TEXT] loses its
                    // first three items.
                    do {
                        tType = parseItems.get(index).type;
                        parseItems.remove(index);
                    } while (tType != TokenType.BLOCK);

                    // add subFileParser to rootParser
                    parseItems.addAll(index, subFileParser);
                    // The inserted items were already expanded by the sub-parser, so the scan
                    // resumes with the first item after them.
                    index += subFileParser.size();
                    continue;
                }
            }

            index++;
        }

        // parses \bibliography & \addbibresource
        index = 0;
        // Runs after inclusion, so bibliography commands that came from included files are found
        // too.
        while (index < parseItems.size()) {
            ParseItem parseItem = parseItems.get(index);

            if (parseItem.type == TokenType.COMMAND) {
                if (parseItem.value.equals("\\bibliography") || parseItem.value.equals("\\addbibresource")) {
                    TextInfo textInfo = ParseItemUtility.getText(parseItems, index, true);
                    String bibFileName = textInfo.text;

                    // Same extension rule as for .tex; e.g. refs becomes refs.bib.
                    if (!bibFileName.endsWith(".bib")) {
                        bibFileName += ".bib";
                    }

                    // find .bib file in projectInfo
                    bibFileName = StringUtility.trimSlash(bibFileName);
                    String bibText = null;
                    for (BibData bibData : projectInfo.bibFiles) {
                        if (bibData.id.equals(bibFileName)) {
                            bibText = bibData.text;
                            break;
                        }
                    }
                    if (bibText == null) {
                        warn("Could not find .bib file: " + bibFileName + ".", parseItem.metaInfo);
                        return parseItems;
                    }

                    // parse .bib
                    info("Process: " + bibFileName + ".", parseItem.metaInfo);
                    List<TokenBib> bibTokens = new BibtexLexer(bibText).tokenize();
                    // Each matching command replaces PdfState.bibtex, so when there are several,
                    // only the entries of the last one found remain.
                    PdfState.bibtex = new BibtexParser(bibTokens).parse();
                }
            }

            index++;
        }

        // return parse items
        return parseItems;
    }

    //===== private methods =====

    // statement is a single command, including its parameters
    // examples: \textbf{abcd} or \hline or {abcd} or $ or _ or ^
    private void statement(List<ParseItem> parentParseItems,  //used if parent == null
                           ParseItem parent,
                           TokenType stopType) throws ParseException {



        // throw ParseException in case of EOF
        if (currentToken.type == TokenType.EOF) {
            // Inside a block this reports R_CURLY as the expected token when the tokens run out;
            // at top level, parse's loop stops before EOF can reach here.
            throw new ParseException("Unexpected end of document. Expected: " + stopType + ".", MetaInfo.create(file, line));
        }


        if (currentToken.type == TokenType.COMMAND) {
            String command = currentToken.value;

            // find out if next token is star (ignore spaces)
            StarInfo starInfo = isNextStar();
            boolean isStarred = starInfo.isStar;
            if (isStarred) {
                // Skips the spaces and the star that follow the command. E.g. with tokens
                // \section, SPACE, *, { and tokenIndex 1, argCount is 2, so tokenIndex becomes 3
                // and the nextToken call below selects the {.
                tokenIndex += starInfo.argCount;
            }

            // create new parseItem
            // if parent != null then reqArgs else parseItems
            ParseItem parseItem = new ParseItem(TokenType.COMMAND, command, MetaInfo.create(file, line));
            parseItem.isStarred = isStarred;
            // Commands not found in TexCommands get 0.
            parseItem.reqArgCount = getRequiredCount(command);

            // next
            nextToken();

            // At top level the command becomes a sibling of the block that follows it; inside a
            // block it joins that block's reqArgs.
            if (parent != null) {
                parent.reqArgs.add(parseItem);
            } else {
                parentParseItems.add(parseItem);
            }
        } else if (currentToken.type == TokenType.L_CURLY) {
            // A BLOCK item has a null value; its content is collected in its reqArgs.
            ParseItem parseItem = new ParseItem(TokenType.BLOCK, null, MetaInfo.create(file, line));

            if (parent == null) {
                parentParseItems.add(parseItem);
            } else {
                parent.reqArgs.add(parseItem);
            }

            // reqArg consumes the opening brace, everything up to the matching brace, and the
            // closing brace itself.
            reqArg(parentParseItems, parseItem);
        } else if (currentToken.type == TokenType.COMMENT) {
            // increment line count
            line++;
            // A comment yields no item and only advances the line count.
            nextToken();
        } else if (currentToken.type == TokenType.TEXT ||
                   currentToken.type == TokenType.SPACE ||
                   currentToken.type == TokenType.PIPE ||
                   currentToken.type == TokenType.MATH ||
                   currentToken.type == TokenType.L_BRACKET ||
                   currentToken.type == TokenType.R_BRACKET ||
                   currentToken.type == TokenType.SUPER_SCRIPT ||
                   currentToken.type == TokenType.SUB_SCRIPT) {
            if (currentToken.type == TokenType.SPACE) {
                // Only a SPACE whose value is exactly a newline counts as a line break. Because
                // line is bumped before the item is made, the newline item carries the number of
                // the following line.
                if (currentToken.value.equals("\n")) {
                    // increment line count
                    line++;
                }
            }

            ParseItem parseItem = new ParseItem(currentToken.type, currentToken.value, MetaInfo.create(file, line));

            if (parent != null) {
                parent.reqArgs.add(parseItem);
            } else {
                parentParseItems.add(parseItem);
            }
            nextToken();
        } else {
            // ignore other tokens
            nextToken();
        }
    }

    // selects next token and saves it in currentTOken
    private void nextToken() {
        // if last token then return EOF
        if (tokenIndex < tokens.size()) {
            // The post-increment keeps tokenIndex one ahead of currentToken, which isNextStar
            // relies on.
            currentToken = tokens.get(tokenIndex++); // get token and increment index
        } else {
            // Past the end, every call yields a new EOF token, so the callers' EOF checks keep
            // seeing EOF.
            currentToken = new Token(TokenType.EOF, null, 0, 0);
        }
    }

    /**
     * Expects currentToken to be the opening brace. It skips it, parses statements into parent
     * until R_CURLY, then skips the closing brace. Nested braces recurse through statement, and
     * each level consumes its own closing brace; an EOF before the brace makes statement throw.
     */
    private void reqArg(List<ParseItem> parentParseItems, ParseItem parent) throws ParseException {
        nextToken();

        while (currentToken.type != TokenType.R_CURLY) {
            statement(parentParseItems, parent, TokenType.R_CURLY);
        }

        nextToken();
    }

    /**
     * Both info and warn append to the shared PdfState.messages list, tagged with the parser
     * location.
     */
    private void info(String message, MetaInfo metaInfo) {
        PdfState.messages.add(new VerbnoxMessage(message, VerbnoxMessage.Level.Info, VerbnoxMessage.Location.Parser, metaInfo));
    }

    private void warn(String message, MetaInfo metaInfo) {
        PdfState.messages.add(new VerbnoxMessage(message, VerbnoxMessage.Level.Warn, VerbnoxMessage.Location.Parser, metaInfo));
    }

    /**
     * argCount is the number of tokens from the one after the current command up to and including
     * the star, or 0 when no star follows.
     */
    private static class StarInfo {
        public boolean isStar;
        public int argCount;

        public StarInfo(boolean isStar, int argCount) {
            this.isStar = isStar;
            this.argCount = argCount;
        }
    }

    // checks whether the next non-space token is a star and how many tokens lead up to it
    private StarInfo isNextStar() {
        // Starts at the first token after the current command, without moving the cursor.
        int starIndex = tokenIndex;
        int argCount = 0;

        while (starIndex < tokens.size()) {
            argCount++;

            // next token after current token
            Token token = tokens.get(starIndex);

            // skip spaces
            if (token.type == TokenType.SPACE) {
                starIndex++;
                continue;
            }

            if (token.type == TokenType.TEXT && token.value.equals("*")) {
                return new StarInfo(true, argCount);
            }

            // Any other non-space token ends the search without a star.
            return new StarInfo(false, 0);
        }

        // Reached only when nothing but spaces is left before the end of the list.
        return new StarInfo(false, 0);
    }

    /**
     * Linear search of TexCommands.commands; returns the first exact match, or null when there is
     * none.
     */
    private TexCommand getCommand(String commandAsString) {
        for (TexCommand texCommand : TexCommands.commands) {
            if (texCommand.getCommand().equals(commandAsString)) {
                return texCommand;
            }
        }

        return null;
    }

    private int getRequiredCount(String command) {
        TexCommand texCommand = getCommand(command);

        return texCommand != null ? texCommand.getRequiredArgCount() : 0;
    }
}
