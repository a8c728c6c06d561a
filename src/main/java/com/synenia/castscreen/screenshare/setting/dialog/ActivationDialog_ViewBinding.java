/*
 * Connects ActivationDialog's annotated fields and its close handler to views in the dialog's
 * layout, and undoes that on unbind. Construction looks up each view by id and assigns it straight
 * into the dialog's package-private fields; unbind clears those fields and the click listener and
 * may be called only once.
 */
package com.synenia.castscreen.screenshare.setting.dialog;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.synenia.castscreen.R;

/**
 * 激活向导
 *
 */
public class ActivationDialog_ViewBinding implements Unbinder {
    private ActivationDialog target;

    private View view7f090067;

    public ActivationDialog_ViewBinding(ActivationDialog target) {
        // Searches from the window's decor view, so setContentView must already have run, as it
        // does in ActivationDialog.onCreate before ButterKnife.bind.
        this(target, target.getWindow().getDecorView());
    }

    public ActivationDialog_ViewBinding(final ActivationDialog target, View source) {
        this.target = target;

        View view;
        // Each lookup throws, naming the field, if the id is missing or the view is not a
        // TextView.
        target.textActivationStatus = Utils.findRequiredViewAsType(source, R.id.text_activation_status, "field 'textActivationStatus'", TextView.class);
        target.textActivationNumber = Utils.findRequiredViewAsType(source, R.id.text_activation_number, "field 'textActivationNumber'", TextView.class);
        target.textActivationMac = Utils.findRequiredViewAsType(source, R.id.text_activation_mac, "field 'textActivationMac'", TextView.class);
        target.textActivationScreenNumber = Utils.findRequiredViewAsType(source, R.id.text_activation_screen_number, "field 'textActivationScreenNumber'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btn_close, "method 'onViewClicked'");
        view7f090067 = view;
        // Debouncing listener, so a second tap that arrives before the first has been handled is
        // dropped.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClicked();
            }
        });
    }

    @Override
    public void unbind() {
        ActivationDialog target = this.target;
        // A second unbind throws because the first one cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.textActivationStatus = null;
        target.textActivationNumber = null;
        target.textActivationMac = null;
        target.textActivationScreenNumber = null;

        // Detaches the listener so the close button no longer refers back to the dialog.
        view7f090067.setOnClickListener(null);
        view7f090067 = null;
    }
}
