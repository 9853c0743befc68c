package dorberix.verbtexpro.editor;

/**
 * TexCommand entity class.
 */
public class TexCommand {

    /**
     * Text that CodeCompletionAdapter shows and prefix-highlights; it is the only state kept.
     */
    private String command = null;

    /**
     * Creates instance of the class.
     *
     * @param command Command.
     * @param argumentDefinition Argument definition.
     */
    public TexCommand(String command, String argumentDefinition) {
        this.command = command;
    }

    /**
     * Returns command.
     *
     * @return Command.
     */
    public String getCommand() {
        return command;
    }

}
