/*
 * Fills an info row holder's title, info text and arrow image fields from the row's view tree, and
 * clears them again on unbind. The constructor looks up each view by id and expected type. A
 * missing view makes ButterKnife's required lookup throw, so the row layout must contain all three
 * ids.
 */
package com.synenia.castscreen.screenshare.setting.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.synenia.castscreen.R;

public class SettingAdapter$InfoViewHolder_ViewBinding implements Unbinder {
  private SettingAdapter.InfoViewHolder target;

  public SettingAdapter$InfoViewHolder_ViewBinding(SettingAdapter.InfoViewHolder target,
      View source) {
    this.target = target;

    target.textTitle = Utils.findRequiredViewAsType(source, R.id.text_title, "field 'textTitle'", TextView.class);
    target.textInfo = Utils.findRequiredViewAsType(source, R.id.text_info, "field 'textInfo'", TextView.class);
    target.imageRight = Utils.findRequiredViewAsType(source, R.id.image_right, "field 'imageRight'", ImageView.class);
  }

  @Override
  public void unbind() {
    SettingAdapter.InfoViewHolder target = this.target;
    // unbind may run only once: the first call nulls the target, so a second call finds it null
    // and throws instead of clearing fields silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textTitle = null;
    target.textInfo = null;
    target.imageRight = null;
  }
}
