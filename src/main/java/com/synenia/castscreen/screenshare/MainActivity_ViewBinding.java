/*
 * Binds MainActivity's header container, four title buttons, pager and settings icon to views
 * looked up by id under a source view, and clears those fields again on unbind. The one-argument
 * constructor uses the activity window's decor view as the source. unbind works once: it drops the
 * target first, so a second call throws instead of touching the activity.
 */
package com.synenia.castscreen.screenshare;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.view.commonview.FragmentTitleButton;
import com.synenia.castscreen.screenshare.view.commonview.FragmentTitleButtonContainer;
import com.synenia.castscreen.screenshare.view.commonview.NoScrollViewPager;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Non-null only between construction and unbind; unbind treats null as bindings already cleared.
   */
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // Every lookup is required, so a missing id or a view of another class throws at bind time,
    // and the quoted field name appears in the error.
    target.headerContainer = Utils.findRequiredViewAsType(source, R.id.ll_header, "field 'headerContainer'", FragmentTitleButtonContainer.class);
    target.btnPhone = Utils.findRequiredViewAsType(source, R.id.btn_phone, "field 'btnPhone'", FragmentTitleButton.class);
    target.btnPc = Utils.findRequiredViewAsType(source, R.id.btn_pc, "field 'btnPc'", FragmentTitleButton.class);
    target.btnApp = Utils.findRequiredViewAsType(source, R.id.btn_app, "field 'btnApp'", FragmentTitleButton.class);
    target.btnVideo = Utils.findRequiredViewAsType(source, R.id.btn_vide, "field 'btnVideo'", FragmentTitleButton.class);
    target.vp = Utils.findRequiredViewAsType(source, R.id.vp, "field 'vp'", NoScrollViewPager.class);
    target.setting = Utils.findRequiredViewAsType(source, R.id.setting, "field 'setting'", ImageView.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields lets the activity's views be collected even if the activity object itself
    // lives on.
    target.headerContainer = null;
    target.btnPhone = null;
    target.btnPc = null;
    target.btnApp = null;
    target.btnVideo = null;
    target.vp = null;
    target.setting = null;
  }
}
