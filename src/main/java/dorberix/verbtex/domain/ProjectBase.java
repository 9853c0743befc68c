/*
 * Common state for a project: id, name, sharing state, permission, a git flag, a validity flag,
 * and three lists. The lists hold the Document objects plus plain-string meta document and meta
 * resource names. The public addDocument re-sorts the documents with DocumentNameComparator after
 * each insert. Lookups scan the list linearly by id, by name or by identity. Subclasses set the
 * state and permission by writing the protected fields directly.
 */
package dorberix.verbtex.domain;

import java.io.Serializable;
import java.util.LinkedList;

import dorberix.verbtex.common.utility.DocumentNameComparator;

public abstract class ProjectBase implements Serializable {
    private static final long serialVersionUID = 5980898919420292882L;
    protected long _id = -1;
    protected String _name;
    /**
     * New projects start unshared and writable until a subclass overrides these.
     */
    protected ProjectState _state = ProjectState.NotShared;
    protected ProjectPermission _permission = ProjectPermission.Writable;
    protected boolean isGit = false;
    protected LinkedList<Document> documents;
    protected LinkedList<String> metaDocuments;
    protected LinkedList<String> metaResources;
    protected boolean isValid = true;
    /**
     * Leaves all three lists null. The lookup methods check for that, but the add, clear and
     * remove methods need the lists the other constructor creates.
     */
    protected ProjectBase() {
    }

    public ProjectBase(long id, String name) {
        this._id = id;
        this._name = name;
        this.documents = new LinkedList<>();
        this.metaDocuments = new LinkedList<>();
        this.metaResources = new LinkedList<>();
    }

    /**
     * Appends the document, optionally re-sorts the whole list, then reports where it ended up.
     * indexOf relies on equals, which Document does not override, so the result is the position of
     * this exact object.
     */
    private int addDocument(Document document, boolean performSort) {
        this.documents.add(document);
        if (performSort)
            this.documents.sort(new DocumentNameComparator());
        return this.documents.indexOf(document);
    }

    public int addDocument(Document document) {
        return addDocument(document, true);
    }

    public void addMetaDocument(String metaDocument) {
        this.metaDocuments.add(metaDocument);
    }

    public void addMetaResource(String metaResource) {
        this.metaResources.add(metaResource);
    }

    /**
     * Empties only the documents; the meta document and meta resource names stay.
     */
    public void clear() {
        this.documents.clear();
    }

    /**
     * Returns the first document with a matching id in list order. Returns null when there is no
     * match or the list is empty or null.
     */
    public Document getDocumentById(long id) {
        if (this.documents != null && this.documents.size() > 0) {
            for (Document document : this.documents) {
                if (document.getId() == id)
                    return document;
            }
        }
        return null;
    }

    /**
     * Compares each stored name with equals in sorted list order, so the first match wins when
     * names repeat.
     */
    public Document getDocumentByName(String name) {
        if (this.documents != null && this.documents.size() > 0) {
            for (Document document : this.documents) {
                if (document.getName().equals(name))
                    return document;
            }
        }
        return null;
    }

    /**
     * Matches by reference rather than equals and counts positions itself. For example, the third
     * element gives 2, and an absent document gives -1.
     */
    public int getDocumentIndex(Document document) {
        if (this.documents != null && this.documents.size() > 0) {
            int index = 0;
            for (Document d : this.documents) {
                if (d == document) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    /**
     * Returns the live list, so changes made by callers skip the sorting that addDocument
     * performs.
     */
    public LinkedList<Document> getDocuments() {
        return documents;
    }

    public long getId() {
        return _id;
    }

    public LinkedList<String> getMetaDocuments() {
        return metaDocuments;
    }

    public LinkedList<String> getMetaResources() {
        return metaResources;
    }

    public String getName() {
        return _name;
    }

    public ProjectState getProjectState() {
        return _state;
    }

    /**
     * Uses the same scan as getDocumentByName but only reports whether a match exists.
     */
    public boolean hasDocumentByName(String name) {
        if (this.documents != null && this.documents.size() > 0) {
            for (Document document : this.documents) {
                if (document.getName().equals(name))
                    return true;
            }
        }
        return false;
    }

    public boolean isGit() {
        return isGit;
    }

    public boolean isValid() {
        return isValid;
    }

    /**
     * Removes the first element equal to the argument, which for Document means the same object.
     */
    public void removeDocument(Document document) {
        this.documents.remove(document);
    }

    public void setGit(boolean git) {
        isGit = git;
    }

    public void setName(String name) {
        _name = name;
    }

    public void setValid(boolean valid) {
        isValid = valid;
    }

    @Override
    public String toString() {
        return _name;
    }
}
