/*
 * Source location of a message: a file name and a line number.
 */
package dorberix.verbnox;

public class MetaInfo {
    public String file;
    public int line;
}
