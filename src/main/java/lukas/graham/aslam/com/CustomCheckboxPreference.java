/*
 * Checkbox preference whose title can wrap onto several lines: after the superclass binds the row,
 * it finds the standard title view and turns off single-line mode.
 */
package lukas.graham.aslam.com;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
    public CustomCheckboxPreference(final Context context) {
        super(context);
    }
    
    public CustomCheckboxPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
    
    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    
    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        final TextView textView = (TextView)holder.findViewById(android.R.id.title);
        // The null check covers preference layouts that have no view with the standard title id.
        if (textView != null) {
            textView.setSingleLine(false);
        }
    }
}
