/*
 * One row of the math command table: a command name, the value it produces and its token type;
 * toString shows the pair between bars.
 */
package dorberix.verbnox.generator.math;

public class MathItem
{
    public String cmd;
    public String value;
    public MathGenerator.MathTokenType type;

    public MathItem(String cmd, String value, MathGenerator.MathTokenType type)
    {
        this.cmd = cmd;
        this.value = value;
        this.type = type;
    }

    @Override
    public String toString()
    {
        return "|" + cmd + " = " + value + "|";
    }
}
