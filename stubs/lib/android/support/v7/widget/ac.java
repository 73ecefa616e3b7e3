// Stand-in for AppCompatTextView (shrunk name), extending android.support.v7.widget.AppCompatTextView.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ac extends AppCompatTextView {

    public ac(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
