// Stand-in for androidx.cardview's CardView (not served by any registry here): a FrameLayout with an elevation.
package androidx.cardview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CardView extends FrameLayout {
    public CardView(Context context) {
        super(context);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCardElevation(float elevation) {
        setElevation(elevation);
    }
}
