/*
 * Wires the agreement screen's views to AgreementActivity and can undo that wiring. The
 * constructor looks up each required view under the given root and casts the three views that back
 * fields into the target. It gives all four buttons a debouncing click listener that forwards to
 * onViewClicked. It keeps its own references to the clicked views so that unbind can detach their
 * listeners after the target's fields have been cleared.
 */
package com.synenia.castscreen.screenshare;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.synenia.castscreen.R;

public class AgreementActivity_ViewBinding implements Unbinder {
  private AgreementActivity target;

  private View btnCancelView;

  private View btnOkView;

  private View btnPrivateView;

  private View btnUserView;

  public AgreementActivity_ViewBinding(AgreementActivity target) {
    // With no explicit root, the window's decor view is searched, so the content view must already
    // be set before this constructor runs.
    this(target, target.getWindow().getDecorView());
  }

  public AgreementActivity_ViewBinding(final AgreementActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is not found under the root, and the description string
    // names the field and method in that error.
    view = Utils.findRequiredView(source, R.id.btn_cancel, "field 'btnCancel' and method 'onViewClicked'");
    target.btnCancel = Utils.castView(view, R.id.btn_cancel, "field 'btnCancel'", Button.class);
    btnCancelView = view;
    // DebouncingOnClickListener drops a click that arrives right after one it has already handled,
    // so a double tap does not open two screens.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.textStat = Utils.findRequiredViewAsType(source, R.id.text_stat, "field 'textStat'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_ok, "field 'btnOk' and method 'onViewClicked'");
    target.btnOk = Utils.castView(view, R.id.btn_ok, "field 'btnOk'", Button.class);
    btnOkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_private, "method 'onViewClicked'");
    btnPrivateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_User, "method 'onViewClicked'");
    btnUserView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    AgreementActivity target = this.target;
    // A second call fails here because the first call set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnCancel = null;
    target.textStat = null;
    target.btnOk = null;

    // Listeners are cleared through the views kept by this binding, since the target's button
    // fields are already null at this point.
    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
    btnOkView.setOnClickListener(null);
    btnOkView = null;
    btnPrivateView.setOnClickListener(null);
    btnPrivateView = null;
    btnUserView.setOnClickListener(null);
    btnUserView = null;
  }
}
