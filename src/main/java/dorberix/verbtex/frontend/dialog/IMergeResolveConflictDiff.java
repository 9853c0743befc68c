package dorberix.verbtex.frontend.dialog;

/**
 * Callback for resolving a merge conflict diff.
 */
public interface IMergeResolveConflictDiff {
    /**
     * Receives the action chosen for a conflicting diff as a string. The implementer decides what
     * each value does.
     */
    void mergeResolveConflictDiff(String action);
}
