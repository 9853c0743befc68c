/*
 * Immutable value holding one branch name, as listed by RemoteModel.
 */
package dorberix.verbtex.domain;

public class BranchModel {
    private final String name;

    public BranchModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
