/*
 * Whether a project can be edited or only read; ProjectBase defaults to Writable.
 */
package dorberix.verbtexpro.domain;

public enum ProjectPermission {
    Writable,
    ReadOnly
}
