/*
 * Pairs a GitStatus with a count; the one-argument constructor sets the count to zero, so a zero
 * count cannot be told apart from no count.
 */
package dorberix.verbtex.service;

public class GitResult
{
    private GitStatus gitStatus;
    private int count;

    public GitResult(GitStatus gitStatus){
        this.gitStatus = gitStatus;
        this.count = 0;
    }

    public GitResult(GitStatus gitStatus, int count){
        this.gitStatus = gitStatus;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public GitStatus getGitStatus() {
        return gitStatus;
    }
}
