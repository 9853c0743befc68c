/*
 * Declares an empty abstract class in the parser package, with no members.
 */
package dorberix.verbnox.parser;

public abstract class ParseItemProcessor$$ExternalSyntheticBackport1 {
}
