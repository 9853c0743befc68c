/*
 * Immutable snapshot of one branch: its name, whether it has an upstream, and its behind and ahead
 * counts, all set only in the constructor.
 */
package dorberix.verbtex.service;

public class GitBranchInfo {
    private String branchName;
    private boolean hasUpstream;
    private int behind;
    private int ahead;

    public GitBranchInfo(String branchName, boolean hasUpstream, int behind, int ahead) {
        this.branchName = branchName;
        this.hasUpstream = hasUpstream;
        this.behind = behind;
        this.ahead = ahead;
    }

    public int getAhead() {
        return ahead;
    }

    public int getBehind() {
        return behind;
    }

    public String getBranchName() {
        return branchName;
    }

    public boolean hasUpstream() {
        return hasUpstream;
    }
}
