/*
 * Fills a switch row holder's title and switch fields from the row's view tree, and clears them on
 * unbind. Each view is looked up by id and type, so the layout must provide both ids. unbind nulls
 * the target first, so calling it twice throws rather than repeating the clear.
 */
package com.synenia.castscreen.screenshare.setting.adapter;

import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.synenia.castscreen.R;

public class SettingAdapter$SwitchViewHolder_ViewBinding implements Unbinder {
  private SettingAdapter.SwitchViewHolder target;

  public SettingAdapter$SwitchViewHolder_ViewBinding(SettingAdapter.SwitchViewHolder target,
      View source) {
    this.target = target;

    target.textTitle = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'textTitle'", TextView.class);
    target.switchRight = Utils.findRequiredViewAsType(source, R.id.switch_right, "field 'switchRight'", Switch.class);
  }

  @Override
  public void unbind() {
    SettingAdapter.SwitchViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textTitle = null;
    target.switchRight = null;
  }
}
