package com.garvoria.music.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * ListView that grows to show all rows at once, for use inside a parent that scrolls.
 */
public class NonScrollListView extends ListView {
    public NonScrollListView(Context context) {
        super(context);
    }

    public NonScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void onMeasure(int measW, int measH){

        // Measure with the largest possible height so every row is laid out and the list does not scroll
        measH = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(measW, measH);
        ViewGroup.LayoutParams params =this.getLayoutParams();
        // Writing the measured height into the layout params makes the parent allot the full
        // height. This requires the view to already have layout params.
        params.height=getMeasuredHeight();
    }
}
