/*
 * ScrollView that tells one registered observer whenever the height it is measured with changes or
 * its content scrolls. Registering again replaces the earlier observer. With none registered,
 * notifications are dropped.
 */
package dorberix.verbtex.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import androidx.annotation.Nullable;

public class MeasureScrollView extends ScrollView implements IMeasureScrollViewChangeObservable {
    private final static String TAG = "MeasureScroll";
    IMesaureScrollViewChangeObserver observer = null;
    int previousHeight = 0;

    public MeasureScrollView(Context context,
                             @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void notifyObservers() {
        if (observer != null)
            observer.scrollViewChanged();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reads only the size part of the height spec. Since previousHeight starts at 0, the first
        // measure with a nonzero height notifies too.
        int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        if (previousHeight != measuredHeight) {
            notifyObservers();
        }
        previousHeight = measuredHeight;
        // The observer runs before the superclass measures, so during the callback
        // getMeasuredHeight still holds the previous value.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Fires on every scroll step, before the superclass handles the change.
        notifyObservers();
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public void registerObserver(IMesaureScrollViewChangeObserver observer) {
        this.observer = observer;
    }
}
