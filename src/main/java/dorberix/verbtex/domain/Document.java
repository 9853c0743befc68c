/*
 * Serializable holder for one document: an id, a display name, a type, its text body, a timestamp,
 * and flags for unsaved changes and UTF-8 validity. The no-argument constructor gives a Tex
 * document with id -1, a null name and empty text. The other constructor fixes the id, name and
 * type. Afterwards only the text, timestamp and the two flags can change, through setters.
 */
package dorberix.verbtex.domain;

import java.io.Serializable;

import dorberix.verbtex.common.utility.Constant;

public class Document implements Serializable {
    private static final long serialVersionUID = -344279881603197292L;
    private DocumentType documentType;
    private boolean isValidUtf8;
    /**
     * -1 marks a document built without an id.
     */
    private long id = -1;
    private String name = null;
    private String text = Constant.CHARACTER_EMPTY;
    private long timestamp = 0;
    private boolean isModified = false;

    public Document() {
        this.documentType = DocumentType.Tex;
        this.isValidUtf8 = true;
    }

    public Document(long id, String name, DocumentType documentType) {
        this.id = id;
        this.name = name;
        this.documentType = documentType;
        this.isValidUtf8 = true;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isModified() {
        return isModified;
    }

    public boolean isValidUtf8() {
        return isValidUtf8;
    }

    public void setModified(boolean modified) {
        isModified = modified;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setValidUtf8(boolean validUtf8) {
        isValidUtf8 = validUtf8;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
