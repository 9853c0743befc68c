/*
 * A ScrollView that tells one registered observer whenever it scrolls, or when it is measured with
 * a height different from the last one. registerObserver replaces any earlier observer, and
 * notifyObservers does nothing until an observer is set.
 */
package dorberix.verbtexpro.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class MeasureScrollView extends ScrollView  implements IMeasureScrollViewChangeObservable {
    @SuppressWarnings("unused")
    private static final String         TAG = "MeasureScroll";
    IMesaureScrollViewChangeObserver    observer = null;
    int                                 previousHeight = 0;

    public MeasureScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void notifyObservers() {
        if(observer != null)
            observer.scrollViewChanged();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reads the height offered by the parent's spec, not the final measured height. The first
        // measure with a nonzero height notifies because previousHeight starts at 0.
        int measuredHeight    = View.MeasureSpec.getSize(heightMeasureSpec);

        if(previousHeight != measuredHeight)
            notifyObservers();

        previousHeight = measuredHeight;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        notifyObservers();
        super.onScrollChanged(l, t, oldl, oldt);
    }
    @Override
    public void registerObserver(IMesaureScrollViewChangeObserver observer) {
        this.observer = observer;
    }

}
