/*
 * Pairs a GitStatus with diff text; the one-argument constructor leaves the diff null, so callers
 * must check for it.
 */
package dorberix.verbtex.service;

public class GitDiffResult
{
    private GitStatus gitStatus;
    private String diff;

    public GitDiffResult(GitStatus gitStatus){
        this.gitStatus = gitStatus;
    }

    public GitDiffResult(GitStatus gitStatus, String diff){
        this.gitStatus = gitStatus;
        this.diff = diff;
    }

    public String getDiff() {
        return diff;
    }

    public GitStatus getGitStatus() {
        return gitStatus;
    }
}
