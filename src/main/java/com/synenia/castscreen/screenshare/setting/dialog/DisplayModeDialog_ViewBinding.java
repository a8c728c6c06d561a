/*
 * Binds DisplayModeDialog's radio group and its three radio buttons by id, and routes both the
 * Cancel and OK buttons to the dialog's single onViewClicked(View) handler. The clicked view is
 * passed through, so the dialog tells the buttons apart by id. unbind nulls the fields, detaches
 * both listeners and refuses a second call.
 */
package com.synenia.castscreen.screenshare.setting.dialog;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.synenia.castscreen.R;

/**
 * 多屏同显模式设置
 */
public class DisplayModeDialog_ViewBinding implements Unbinder {
    private DisplayModeDialog target;

    private View view7f090063;
    private View view7f090070;

    public DisplayModeDialog_ViewBinding(DisplayModeDialog target) {
        // Searches from the window's decor view, so setContentView must have run first.
        this(target, target.getWindow().getDecorView());
    }

    public DisplayModeDialog_ViewBinding(final DisplayModeDialog target, View source) {
        this.target = target;

        View view;
        // A missing id or a view of the wrong type makes this lookup throw, with the field name in
        // the message.
        target.radioDisplayMode = Utils.findRequiredViewAsType(source, R.id.radio_display_mode, "field 'radioDisplayMode'", RadioGroup.class);
        target.radioOne = Utils.findRequiredViewAsType(source, R.id.radio_display_mode_one, "field 'radioOne'", RadioButton.class);
        target.radioTwo = Utils.findRequiredViewAsType(source, R.id.radio_display_mode_two, "field 'radioTwo'", RadioButton.class);
        target.radioFour = Utils.findRequiredViewAsType(source, R.id.radio_display_mode_four, "field 'radioFour'", RadioButton.class);
        view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onViewClicked'");
        view7f090063 = view;
        // Debouncing listener, so a rapid repeat tap reaches onViewClicked only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        // Same handler as Cancel; here p0 is the OK button, so onViewClicked takes its btn_ok
        // case.
        view = Utils.findRequiredView(source, R.id.btn_ok, "method 'onViewClicked'");
        view7f090070 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
    }

    @Override
    public void unbind() {
        DisplayModeDialog target = this.target;
        // A second unbind throws because target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.radioDisplayMode = null;
        target.radioOne = null;
        target.radioTwo = null;
        target.radioFour = null;

        // Both listeners are removed so the buttons stop referring to the dialog.
        view7f090063.setOnClickListener(null);
        view7f090063 = null;
        view7f090070.setOnClickListener(null);
        view7f090070 = null;
    }
}
