/*
 * Holds a fraction's numerator and denominator item lists, its nesting level and its size, all
 * starting empty or zero.
 */
package dorberix.verbnox.generator.math;

import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.generator.DisplayItem;

public class FracInfo
{
    public float width = 0;
    public float height = 0;
    public int level = 0;

    public List<DisplayItem> top = new ArrayList<>();
    public List<DisplayItem> bottom = new ArrayList<>();
}
