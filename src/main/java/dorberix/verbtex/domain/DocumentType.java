/*
 * Kinds of content a Document holds; Document's default constructor picks Tex.
 */
package dorberix.verbtex.domain;

public enum DocumentType {
    Tex,
    Bib,
    Resource
}
