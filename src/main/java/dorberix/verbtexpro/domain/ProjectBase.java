package dorberix.verbtexpro.domain;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedList;

import dorberix.verbtexpro.common.utility.DocumentNameComparator;

/**
 * Base for local and remote projects. The protected no-argument constructor leaves the three lists
 * null, which is why the lookups check for null.
 */
public abstract class ProjectBase implements Serializable {

    private static final long serialVersionUID = 5980898919420292882L;

    /**
     * Unique project identifier.
     */
    protected long _id = -1;

    /**
     * Name of the project.
     */
    protected String _name;

    /**
     * New projects start as not shared and writable; RemoteProject may set other values.
     */
    protected ProjectState _state = ProjectState.NotShared;
    protected ProjectPermission _permission  = ProjectPermission.Writable;

    /**
     * List of all the docuemnts that belong to the given project.
     */
    protected LinkedList<Document> documents;

    /**
     * Paths are appended in call order, with no duplicate check.
     */
    protected LinkedList<String> metaDocuments;
    protected LinkedList<String> metaResources;

    /**
     * Creates instance of the class.
     */
    protected ProjectBase() {
    }

    /**
     * Creates instance of the class.
     *
     * @param id   Id of the project.
     * @param name Name
     */
    public ProjectBase(long id, String name) {
        _id = id;
        _name = name;
        documents = new LinkedList<>();
        metaDocuments = new LinkedList<>();
        metaResources = new LinkedList<>();
    }

    /**
     * Adds document to the project.
     *
     * @param document Document to be added.
     * @return Index where the document was added.
     */
    public int addDocument(Document document) {
        return addDocument(document, true);
    }

    /**
     * Adds document to the project.
     *
     * @param document Document to be added.
     * @return Index where the document was added.
     */
    public int addDocument(Document document, boolean sort) {
        // After sorting, the returned index is the document's sorted position, not size() - 1.
        documents.add(document);
        // When sort is false, the document stays at the end of the list.
        if (sort)
            Collections.sort(documents, new DocumentNameComparator());
        // indexOf returns the first equal element, so an equal document earlier in the list gives
        // that earlier index.
        return documents.indexOf(document);

    }

    /**
     * Add document to the metadata.
     *
     * @param path Path to the metadata.
     */
    public void addMetaDocument(String path) {
        metaDocuments.add(path);
    }

    /**
     * Adds resource to the metadata.
     *
     * @param path Path to the resource.
     */
    public void addMetaResource(String path) {
        metaResources.add(path);
    }

    /**
     * Removes all the documents from the project.
     */
    public void clearDocuments() {
        documents.clear();
    }

    /**
     * Returns the first Bib document in list order, skipping null entries. Returns null if there
     * is none or the list is unset.
     */
    public Document getBibliographyDocument() {
        if (documents != null && documents.size() > 0) {
            for (Document document : documents) {
                if (document != null && document.getDocumentType() == DocumentType.Bib)
                    return document;

            }
        }
        return null;
    }

    /**
     * Finds the document with the given name in the project.
     *
     * @param name Name of the document.
     * @return Document, or null if none matches.
     */
    public Document getDocumentByName(String name) {
        if (documents != null && documents.size() > 0) {
            for (Document document : documents) {
                // Entries and their names must be non-null here. The match is exact and
                // case-sensitive.
                if (document.getName().equals(name))
                    return document;
            }
        }
        return null;
    }

    /**
     * Returns list of all the documents in the project.
     *
     * @return List of documents.
     */
    public LinkedList<Document> getDocumentList() {
        // This is the live list. Changes made through it bypass sorting.
        return documents;
    }

    /**
     * Returns unique id of the project.
     *
     * @return Id.
     */
    public long getId() {
        return _id;
    }

    /**
     * Returns list of metadata documents.
     *
     * @return List of paths.
     */
    public LinkedList<String> getMetaDocuments() {
        return metaDocuments;
    }

    /**
     * Returns list of metadata resources.
     *
     * @return List of paths.
     */
    public LinkedList<String> getMetaResources() {
        return metaResources;
    }

    /**
     * Returns name of the project.
     *
     * @return Name of the project.
     */
    public String getName() {
        return _name;
    }

    public ProjectState getProjectState() { return _state; }

    /**
     * Checks if the project contains given document (name).
     *
     * @param name Document name.
     * @return Checks if the project contains given document (name).
     */
    public boolean hasDocumentByName(String name) {
        if (documents != null && documents.size() > 0) {
            for (Document document : documents) {
                if (document.getName().equals(name))
                    return true;
            }
        }
        return false;
    }

    /**
     * Removes document from the project.
     *
     * @param document Document to remove.
     */
    public void removeDocument(Document document) {
        // Removes only the first equal element; does nothing if the document is absent.
        documents.remove(document);
    }

    /**
     * Sets documents to the project.
     *
     * @param input Input documents.
     */
    public void setDocuments(LinkedList<Document> input) {
        setDocuments(input, true);
    }

    /**
     * Sets documents to the project.
     *
     * @param input Input documents.
     */
    public void setDocuments(LinkedList<Document> input, boolean sort) {
        // The caller's list is kept, and when sorting it is sorted in place, so the caller sees
        // the new order.
        documents = input;
        if (sort)
            Collections.sort(documents, new DocumentNameComparator());
    }

    /**
     * Sets name of the project.
     *
     * @param name Name of the project.
     */
    public void setName(String name) {
        this._name = name;
    }

    /**
     * Returns string representation of the object.
     *
     * @return String representation of the object.
     */
    @Override
    public String toString() {
        return _name;
    }

}
