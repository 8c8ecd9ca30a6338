/*
 * Tells apart check changes made through setChecked or toggle, which notify a custom listener,
 * from initial state set with setCheckedForInit, which stays silent. Callers set the saved value
 * silently first, and later changes then fire onUserCheckedChanged.
 */
package com.norrora.leplayer.entities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class SmartSwitch extends Switch {

    private SmartSwitch.OnCheckedChangeListener listener;

    public SmartSwitch(Context context) {
        super(context);
    }

    public SmartSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void toggle() {
        // Goes through the overridden setChecked, so a tap by the user also notifies the listener.
        setChecked(!isChecked());
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // The superclass constructor can call setChecked before this field is set, so the null
        // check is required. The listener fires even when the value did not change.
        if (listener != null) {
            listener.onUserCheckedChanged(this, checked);
        }
    }

    /**
     * Sets the state without notifying the listener, so restoring a saved value does not look like
     * a user change.
     */
    public void setCheckedForInit(boolean checked){
        super.setChecked(checked);
    }

    public void setOnCheckedChangeListener(SmartSwitch.OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public interface OnCheckedChangeListener {
        void onUserCheckedChanged(SmartSwitch smartSwitch, boolean isChecked);
    }
}
