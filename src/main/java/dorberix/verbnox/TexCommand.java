/*
 * Holds one TeX command's name, its description and its required argument count, all read through
 * getters.
 */
package dorberix.verbnox;

/**
 * Instances come from TexCommands. With no setters, fields never change after
 * construction.
 */
public class TexCommand {

    private final String command;
    private final String description;
    private int requiredArgCount;

    /**
     * Stores the values as given; null strings or a negative count are not rejected.
     */
    public TexCommand(final String command, final String description, int requiredArgCount) {
        this.command = command;
        this.description = description;
        this.requiredArgCount = requiredArgCount;
    }

    public String getCommand() {
        return command;
    }

    public String getDescription() {
        return description;
    }

    public int getRequiredArgCount() {
        return requiredArgCount;
    }
}
