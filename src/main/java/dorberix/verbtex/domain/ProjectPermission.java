/*
 * Whether a project may be edited or only read; ProjectBase defaults to Writable.
 */
package dorberix.verbtex.domain;

public enum ProjectPermission {
    Writable,
    ReadOnly
}
