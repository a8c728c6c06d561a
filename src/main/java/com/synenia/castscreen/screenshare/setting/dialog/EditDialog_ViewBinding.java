/*
 * Wires EditDialog's title, input and two buttons to its layout. Cancel and OK are stored as
 * Button fields and hooked to onViewClicked(View), which receives the tapped button so the dialog
 * can switch on its id. unbind reverses each assignment and may be called once.
 */
package com.synenia.castscreen.screenshare.setting.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.synenia.castscreen.R;

/**
 * 屏幕名称设置
 */
public class EditDialog_ViewBinding implements Unbinder {
    private EditDialog target;

    private View view7f090063;
    private View view7f090070;

    public EditDialog_ViewBinding(EditDialog target) {
        // Searches from the window's decor view, so the content view must already be set.
        this(target, target.getWindow().getDecorView());
    }

    public EditDialog_ViewBinding(final EditDialog target, View source) {
        this.target = target;

        View view;
        target.textEditTitle = Utils.findRequiredViewAsType(source, R.id.text_edit_title, "field 'textEditTitle'", TextView.class);
        target.editInput = Utils.findRequiredViewAsType(source, R.id.edit_input, "field 'editInput'", EditText.class);
        // One lookup serves both the field and the click handler; castView then checks that the
        // view is a Button and throws, naming btnCancel, if it is not.
        view = Utils.findRequiredView(source, R.id.btn_cancel, "field 'btnCancel' and method 'onViewClicked'");
        target.btnCancel = Utils.castView(view, R.id.btn_cancel, "field 'btnCancel'", Button.class);
        view7f090063 = view;
        // Debouncing listener, so a rapid double tap runs doUpdate only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked(p0);
            }
        });
        // Same pattern for OK: one lookup, a Button cast check, then the shared handler.
        view = Utils.findRequiredView(source, R.id.btn_ok, "field 'btnOk' and method 'onViewClicked'");
        target.btnOk = Utils.castView(view, R.id.btn_ok, "field 'btnOk'", Button.class);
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
        EditDialog target = this.target;
        // A second unbind throws because target was cleared by the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.textEditTitle = null;
        target.editInput = null;
        target.btnCancel = null;
        target.btnOk = null;

        // Listeners are removed so the buttons no longer call into the unbound dialog.
        view7f090063.setOnClickListener(null);
        view7f090063 = null;
        view7f090070.setOnClickListener(null);
        view7f090070 = null;
    }
}
