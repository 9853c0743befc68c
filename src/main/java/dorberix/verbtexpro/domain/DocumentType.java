/*
 * Kinds of project document; ProjectBase finds its bibliography by the Bib value.
 */
package dorberix.verbtexpro.domain;

public enum DocumentType {
    Tex,
    Bib,
    Editable
}
