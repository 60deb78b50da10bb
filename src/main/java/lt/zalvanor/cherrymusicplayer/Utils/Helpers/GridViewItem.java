/*
 * An AppCompat image view whose measured height always equals its width, giving square cells in a
 * grid; the constructors only pass their arguments on.
 */
package lt.zalvanor.cherrymusicplayer.Utils.Helpers;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class GridViewItem extends AppCompatImageView {

    public GridViewItem(Context context) {
        super(context);
    }

    public GridViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Uses the width spec for both dimensions so the item stays square.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Any height constraint from the parent is ignored, so a cell measured 120 px wide is also
        // 120 px tall.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
