/*
 * Wires ShowActivity's views and clicks for ButterKnife, which finds this class by name when
 * ShowActivity calls ButterKnife.bind. The constructor looks up each required view in the source
 * view and fails if one is missing. It then fills the activity's fields and gives all four buttons
 * a debouncing listener that forwards to onViewClicked. The clicked views are also kept here, so
 * unbind can detach their listeners and drop every reference.
 */
package com.synenia.castscreen.screenshare;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.synenia.castscreen.R;

public class ShowActivity_ViewBinding implements Unbinder {
    private ShowActivity target;

    public ShowActivity_ViewBinding(ShowActivity target) {
        // An activity binds against its window's decor view, which holds the whole content layout.
        this(target, target.getWindow().getDecorView());
    }

    public ShowActivity_ViewBinding(final ShowActivity target, View source) {
        this.target = target;

        View view;
        // The description string names the field and method only for the error message thrown when
        // the id is absent.
        view = Utils.findRequiredView(source, R.id.btn_cancel, "field 'btnCancel' and method 'onViewClicked'");
        target.btnCancel = Utils.castView(view, R.id.btn_cancel, "field 'btnCancel'", Button.class);
        viewCancel = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
        target.textStat = Utils.findRequiredViewAsType(source, R.id.text_stat, "field 'textStat'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btn_ok, "field 'btnOk' and method 'onViewClicked'");
        target.btnOk = Utils.castView(view, R.id.btn_ok, "field 'btnOk'", Button.class);
        viewOk = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
        // The agreement buttons have no field in the activity, so only their listener and the kept
        // view are set.
        view = Utils.findRequiredView(source, R.id.btn_private, "method 'onViewClicked'");
        viewPrivate = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_User, "method 'onViewClicked'");
        viewUser = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        ShowActivity target = this.target;
        // A second unbind throws, because the first call clears target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.btnCancel = null;
        target.textStat = null;
        target.btnOk = null;

        viewCancel.setOnClickListener(null);
        viewCancel = null;
        viewOk.setOnClickListener(null);
        viewOk = null;
        viewPrivate.setOnClickListener(null);
        viewPrivate = null;
        viewUser.setOnClickListener(null);
        viewUser = null;
    }

    private View viewCancel;
    private View viewOk;
    private View viewPrivate;
    private View viewUser;
}
