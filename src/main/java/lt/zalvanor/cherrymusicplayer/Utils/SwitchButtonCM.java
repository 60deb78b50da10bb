/*
 * Subclass of the library SwitchButton that adds no behaviour of its own: its three constructors
 * pass the context, attributes and default style straight to the matching super constructors.
 */
package lt.zalvanor.cherrymusicplayer.Utils;

import android.content.Context;
import android.util.AttributeSet;

import com.kyleduo.switchbutton.SwitchButton;

/**
 * The online/offline mode switch.
 */
public class SwitchButtonCM extends SwitchButton {

    public SwitchButtonCM(Context context) {
        super(context);
    }

    public SwitchButtonCM(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchButtonCM(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
