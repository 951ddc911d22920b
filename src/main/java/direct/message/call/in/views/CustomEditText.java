package direct.message.call.in.views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * Phone field of the main screen, inflated from the layout and linked to the country picker.
 */
public class CustomEditText extends AppCompatEditText {

    /**
     * Layout inflation calls this two-argument constructor, so removing it breaks inflating the
     * phone field.
     */
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
