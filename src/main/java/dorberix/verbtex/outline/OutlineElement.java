/*
 * Node of an outline tree. A file node is built from a Document: its type is None, its text is the
 * document name passed through trimSlash, and the modified flag is copied once. A heading node
 * holds its type, owning file, line number and heading text. OutlineManager assigns the level
 * afterwards.
 */
package dorberix.verbtex.outline;

import java.util.ArrayList;

import dorberix.verbtex.common.utility.StringUtility;
import dorberix.verbtex.domain.Document;

public class OutlineElement {

    private final String file;
    private final OutlineType type;
    private final String text;
    private final ArrayList<OutlineElement> children;
    private Document document;
    private int level;
    private int lineNumber;
    private boolean isModified;

    /**
     * isModified is a snapshot taken here and does not follow later edits to the document.
     */
    public OutlineElement(Document document) {
        this.type = OutlineType.None;
        this.document = document;
        this.file = document.getName();
        this.text = StringUtility.trimSlash(document.getName());
        this.children = new ArrayList<>();
        this.isModified = document.isModified();
    }

    /**
     * Leaves the document null and the level 0 until setLevel is called.
     */
    public OutlineElement(OutlineType type, String file, int lineNumber, String text)
    {
        this.type = type;
        this.file = file;
        this.lineNumber = lineNumber;
        this.text = text;
        this.children = new ArrayList<>();
    }

    public void addChild(OutlineElement element)
    {
        this.children.add(element);
    }

    /**
     * Returns the live list, so changes made by callers change the tree itself.
     */
    public ArrayList<OutlineElement> getChildren() {
        return this.children;
    }

    public Document getDocument() {
        return document;
    }

    public String getFile() {
        return this.file;
    }

    public int getLevel() {
        return this.level;
    }

    public int getLineNumber() {
        return this.lineNumber;
    }

    public String getText() {
        return this.text;
    }

    public OutlineType getType() {
        return this.type;
    }

    public boolean isModified() {
        return isModified;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }
}
