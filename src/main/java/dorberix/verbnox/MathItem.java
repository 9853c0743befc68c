package dorberix.verbnox;

public class MathItem
{
    public String cmd;
    public String value;

    // Type: 0 = letter, 1 = other
    public int type;

    /**
     * readCommandsFromFile fills cmd from the second column of a math.txt line and value from the
     * first.
     */
    public MathItem(final String cmd, final String value, final int type) {

        this.cmd = cmd;
        this.value = value;
        this.type = type;
    }
}
