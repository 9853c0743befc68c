/*
 * Pairs a number with its unit text, both publicly writable.
 */
package dorberix.verbnox.utility;

public class NumberUnit {

    public float number;
    public String unit;

    public NumberUnit(float number, String unit) {
        this.number = number;
        this.unit = unit;
    }

}
