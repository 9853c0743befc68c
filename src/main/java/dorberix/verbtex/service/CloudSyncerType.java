/*
 * Lists the cloud services a sync can target: none, Dropbox or Box.
 */
package dorberix.verbtex.service;

public enum CloudSyncerType {
    None,
    Dropbox,
    Box
}
