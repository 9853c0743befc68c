/*
 * Holds one source file's name and text, and whether it is flagged as the main file.
 */
package dorberix.verbnox.pdf;

public class TexFile {

    public String name;
    public String text;
    public boolean isMain;

    public TexFile(String name, String text, boolean isMain) {
        this.name = name;
        this.text = text;
        this.isMain = isMain;
    }
}
