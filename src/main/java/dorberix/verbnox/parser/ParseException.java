/*
 * Checked parse error that can carry a source location in metaInfo; the one-argument constructor
 * leaves it null.
 */
package dorberix.verbnox.parser;

import dorberix.verbnox.utility.MetaInfo;

public class ParseException extends Exception {
    public MetaInfo metaInfo;

    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, MetaInfo metaInfo) {
        super(message);
        this.metaInfo = metaInfo;
    }
}
