/*
 * Immutable holder for a remote's name, its URLs and its branches. The getters return the very
 * list objects passed to the constructor, so changes made through either side are shared.
 */
package dorberix.verbtex.domain;

import java.util.List;

public class RemoteModel {

    private final String name;

    private final List<String> urls;

    private final List<BranchModel> branches;

    public RemoteModel(String name, List<String> urls, List<BranchModel> branches) {
        this.name = name;
        this.urls = urls;
        this.branches = branches;
    }

    public List<BranchModel> getBranches() {
        return branches;
    }

    public String getName() {
        return name;
    }

    public List<String> getUrls() {
        return urls;
    }
}
