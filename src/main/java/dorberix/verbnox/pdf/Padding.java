/*
 * Left and right padding, created only through create; combined returns their sum, e.g. 10 and 5
 * give 15.
 */
package dorberix.verbnox.pdf;

public class Padding {
    public float left;
    public float right;

    private Padding(float left, float right) {
        this.left = left;
        this.right = right;
    }

    public static Padding create(float left, float right) {
        return new Padding(left, right);
    }

    public float combined() {
        return left + right;
    }
}
