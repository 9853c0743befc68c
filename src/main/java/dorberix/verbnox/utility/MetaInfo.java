/*
 * Holds a file and line position, built only through create since the constructor is private.
 */
package dorberix.verbnox.utility;

public class MetaInfo {

    public String file;
    public int line;

    private MetaInfo(String file, int line) {
        this.file = file;
        this.line = line;
    }

    public static MetaInfo create(String file, int line) {
        return new MetaInfo(file, line);
    }

}
