/*
 * Sharing status of a project; RemoteProject picks its display suffix from it.
 */
package dorberix.verbtexpro.domain;

public enum ProjectState {
    NotShared,
    Shared,
    Collaborated
}
