package dorberix.verbnox;

public class MathItem
{
    public String cmd;
    public String value;

    // Type: 0 = letter, 1 = other
    public int type;

    /**
     * cmd is the second column of a math.txt line and value the first. The Java engine reads
     * math.txt into its own items (MathGenerator), so nothing builds these now.
     */
    public MathItem(final String cmd, final String value, final int type) {

        this.cmd = cmd;
        this.value = value;
        this.type = type;
    }
}
