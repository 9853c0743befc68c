/*
 * Sharing status of a project; ProjectBase starts NotShared, and RemoteProject labels the other
 * two.
 */
package dorberix.verbtex.domain;

public enum ProjectState {
    NotShared,
    Shared,
    Collaborated
}
