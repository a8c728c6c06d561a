/*
 * Wires a ScreenCodeDialog's views to its fields and listeners, and later undoes that wiring. The
 * constructor looks up each id in the source view, casts the view to the field's type and stores
 * it in the dialog. For each clickable view it also keeps the view in a private field and attaches
 * a listener that forwards to the dialog's handler. unbind may run only once: it nulls every
 * dialog field, detaches each listener and drops the kept views, so neither the dialog nor the
 * binding holds the layout any longer.
 */
package com.synenia.castscreen.screenshare.setting.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.synenia.castscreen.R;

/**
 * Binds ScreenCodeDialog's view fields, its five buttons (onViewClicked) and the floating check
 * box (onFloatingChanged); ButterKnife.bind finds this class by name.
 */
public class ScreenCodeDialog_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which is how a second unbind is detected.
   */
  private ScreenCodeDialog target;

  /**
   * These views are kept only so that unbind can detach their listeners.
   */
  private View btnSwitchView;
  private View btnEditView;
  private View btnRefreshView;
  private View btnChangeView;
  private View checkFloatingView;
  private View btnCancelView;

  public ScreenCodeDialog_ViewBinding(ScreenCodeDialog target) {
    // With no source given, ids are looked up from the dialog window's decor view, so the dialog's
    // content must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public ScreenCodeDialog_ViewBinding(final ScreenCodeDialog target, View source) {
    this.target = target;

    View view;
    // Fails at bind time, naming this field and method, if the layout has no such id.
    view = Utils.findRequiredView(source, R.id.btn_switch, "field 'btnSwitch' and method 'onViewClicked'");
    // castView fails the same way if the view is not a Button.
    target.btnSwitch = Utils.castView(view, R.id.btn_switch, "field 'btnSwitch'", Button.class);
    btnSwitchView = view;
    // A debouncing listener, so rapid repeated clicks are collapsed before they reach
    // onViewClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // All five buttons forward to the same handler, with the clicked view as the argument.
        target.onViewClicked(p0);
      }
    });
    target.textInput = Utils.findRequiredViewAsType(source, R.id.text_input, "field 'textInput'", TextView.class);
    target.editScreenCode = Utils.findRequiredViewAsType(source, R.id.edit_input, "field 'editScreenCode'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btn_edit, "field 'btnEdit' and method 'onViewClicked'");
    target.btnEdit = Utils.castView(view, R.id.btn_edit, "field 'btnEdit'", ImageButton.class);
    btnEditView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_refresh, "field 'btnRefresh' and method 'onViewClicked'");
    target.btnRefresh = Utils.castView(view, R.id.btn_refresh, "field 'btnRefresh'", ImageButton.class);
    btnRefreshView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_change, "field 'btnChange' and method 'onViewClicked'");
    target.btnChange = Utils.castView(view, R.id.btn_change, "field 'btnChange'", ImageButton.class);
    btnChangeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.check_floating, "field 'checkFloating' and method 'onFloatingChanged'");
    target.checkFloating = Utils.castView(view, R.id.check_floating, "field 'checkFloating'", CheckBox.class);
    checkFloatingView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onFloatingChanged(p0, p1);
      }
    });
    target.textScreenCodeInfo = Utils.findRequiredViewAsType(source, R.id.text_screen_code_info, "field 'textScreenCodeInfo'", TextView.class);
    target.textScreenCodeFloating = Utils.findRequiredViewAsType(source, R.id.text_screen_code_floating, "field 'textScreenCodeFloating'", TextView.class);
    // The cancel button has no field in the dialog; only its click is bound.
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onViewClicked'");
    btnCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    ScreenCodeDialog target = this.target;
    // Guards against a second unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields lets the dialog drop its references to the views.
    target.btnSwitch = null;
    target.textInput = null;
    target.editScreenCode = null;
    target.btnEdit = null;
    target.btnRefresh = null;
    target.btnChange = null;
    target.checkFloating = null;
    target.textScreenCodeInfo = null;
    target.textScreenCodeFloating = null;

    // Listeners are detached so the views no longer point back at the dialog.
    btnSwitchView.setOnClickListener(null);
    btnSwitchView = null;
    btnEditView.setOnClickListener(null);
    btnEditView = null;
    btnRefreshView.setOnClickListener(null);
    btnRefreshView = null;
    btnChangeView.setOnClickListener(null);
    btnChangeView = null;
    ((CompoundButton) checkFloatingView).setOnCheckedChangeListener(null);
    checkFloatingView = null;
    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
  }
}
