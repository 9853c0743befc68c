/*
 * Carries the item list of one formula, given at construction, together with its width, height and
 * below values, which start at zero.
 */
package dorberix.verbnox.generator.math;

import java.util.List;

import dorberix.verbnox.generator.DisplayItem;

public class MathInfo
{
    public float width;
    public float height;
    public float below;

    public List<DisplayItem> mathItems;

    public MathInfo(List<DisplayItem> mathItems)
    {
        this.mathItems = mathItems;
    }
}
