/*
 * Declares a single callback, mergeResolveConflictDiff, which receives the new content as a
 * string.
 */
package dorberix.verbtexpro.frontend.dialog;

public interface IMergeResolveConflictDiff
{
    void mergeResolveConflictDiff(String new_content);
}
