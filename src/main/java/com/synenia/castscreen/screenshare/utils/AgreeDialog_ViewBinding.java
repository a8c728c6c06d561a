/*
 * Connects AgreeDialog's annotated fields to views in its layout and routes clicks on its six
 * buttons to onViewClicked, implementing ButterKnife's Unbinder. The constructor looks up and
 * casts every view at once, and fails if one is missing or has the wrong type. It keeps a
 * reference to each clickable view so that unbind can detach the listeners and null the dialog's
 * fields. unbind may run only once.
 */
package com.synenia.castscreen.screenshare.utils;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.synenia.castscreen.R;

public class AgreeDialog_ViewBinding implements Unbinder {
  private AgreeDialog target;

  private View firstCancelView;
  private View firstNextView;
  private View secondCancelView;
  private View secNextView;
  private View firstOkView;
  private View secondOkView;

  /**
   * Uses the dialog window's decor view as the search root, so the content view must already be
   * set, as AgreeDialog.onCreate does before binding.
   */
  public AgreeDialog_ViewBinding(AgreeDialog target) {
    this(target, target.getWindow().getDecorView());
  }

  public AgreeDialog_ViewBinding(final AgreeDialog target, View source) {
    this.target = target;

    // Reused for each clickable view; the per-button fields keep what unbind needs.
    View view;
    target.firstTitle = Utils.findRequiredViewAsType(source, R.id.first_title_content, "field 'firstTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.first_btn_cancel, "field 'firstCancel' and method 'onViewClicked'");
    target.firstCancel = Utils.castView(view, R.id.first_btn_cancel, "field 'firstCancel'", Button.class);
    firstCancelView = view;
    // The debouncing listener ignores a click that arrives right after another one, which guards
    // against a quick double tap reporting one pane twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.first_btn_next, "field 'firstSlide' and method 'onViewClicked'");
    target.firstSlide = Utils.castView(view, R.id.first_btn_next, "field 'firstSlide'", Button.class);
    firstNextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.firstView = Utils.findRequiredViewAsType(source, R.id.rl_first_dailog, "field 'firstView'", ConstraintLayout.class);
    target.secondTitle = Utils.findRequiredViewAsType(source, R.id.second_title_content, "field 'secondTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.second_btn_cancel, "field 'secondCancel' and method 'onViewClicked'");
    target.secondCancel = Utils.castView(view, R.id.second_btn_cancel, "field 'secondCancel'", Button.class);
    secondCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.sec_btn_next, "field 'secSlide' and method 'onViewClicked'");
    target.secSlide = Utils.castView(view, R.id.sec_btn_next, "field 'secSlide'", Button.class);
    secNextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.secView = Utils.findRequiredViewAsType(source, R.id.rl_second_dailog, "field 'secView'", ConstraintLayout.class);
    // The OK buttons have no field in the dialog, so only a listener is attached, and the view is
    // kept for unbind.
    view = Utils.findRequiredView(source, R.id.first_btn_ok, "method 'onViewClicked'");
    firstOkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.second_btn_ok, "method 'onViewClicked'");
    secondOkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    AgreeDialog target = this.target;
    // The target is nulled before the fields are cleared, so a second unbind throws instead of
    // running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls the dialog's fields so they no longer hold the views.
    target.firstTitle = null;
    target.firstCancel = null;
    target.firstSlide = null;
    target.firstView = null;
    target.secondTitle = null;
    target.secondCancel = null;
    target.secSlide = null;
    target.secView = null;

    // Removing the listeners stops clicks from reaching the dialog after unbinding.
    firstCancelView.setOnClickListener(null);
    firstCancelView = null;
    firstNextView.setOnClickListener(null);
    firstNextView = null;
    secondCancelView.setOnClickListener(null);
    secondCancelView = null;
    secNextView.setOnClickListener(null);
    secNextView = null;
    firstOkView.setOnClickListener(null);
    firstOkView = null;
    secondOkView.setOnClickListener(null);
    secondOkView = null;
  }
}
