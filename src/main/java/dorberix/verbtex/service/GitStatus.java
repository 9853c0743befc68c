/*
 * Outcome codes for git operations, carried by GitResult and GitDiffResult.
 */
package dorberix.verbtex.service;

public enum GitStatus
{
    Ok,
    Error,
    HeadNotFound,
    InvalidCredentials,
    NoConnection,
    Conflict,
    AlreadyExists,
    AndroidVersion,
}
