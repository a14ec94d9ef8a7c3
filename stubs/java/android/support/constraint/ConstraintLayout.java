// Stand-in for the Android support library's ConstraintLayout: a plain LinearLayout, usable from
// layout XML that sets only android: attributes. Constraints are not applied.
package android.support.constraint;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Children sit in one row, LinearLayout's default, not at the top-left like unconstrained
 * ConstraintLayout children.
 */
public class ConstraintLayout extends LinearLayout {

    public ConstraintLayout(Context context) {
        super(context);
    }

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
