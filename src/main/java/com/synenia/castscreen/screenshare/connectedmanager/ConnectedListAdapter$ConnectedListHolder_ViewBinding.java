/*
 * Looks up the four row views of a ConnectedListHolder in the inflated row by resource id and
 * stores them in the holder's fields. unbind later nulls those fields and this binding's own
 * target reference, so the binding cannot be reused after that.
 */
package com.synenia.castscreen.screenshare.connectedmanager;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.synenia.castscreen.R;

public class ConnectedListAdapter$ConnectedListHolder_ViewBinding implements Unbinder {
  private ConnectedListAdapter.ConnectedListHolder target;

  public ConnectedListAdapter$ConnectedListHolder_ViewBinding(
      ConnectedListAdapter.ConnectedListHolder target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with the quoted field name in its message when the id is
    // missing from the row or the view has a different type.
    target.textNumber = Utils.findRequiredViewAsType(source, R.id.text_number, "field 'textNumber'", TextView.class);
    target.textName = Utils.findRequiredViewAsType(source, R.id.text_name, "field 'textName'", TextView.class);
    target.imageLock = Utils.findRequiredViewAsType(source, R.id.check_lock, "field 'imageLock'", ImageView.class);
    target.imageSpeaker = Utils.findRequiredViewAsType(source, R.id.image_speaker, "field 'imageSpeaker'", ImageView.class);
  }

  @Override
  public void unbind() {
    ConnectedListAdapter.ConnectedListHolder target = this.target;
    // A second unbind call fails here, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textNumber = null;
    target.textName = null;
    target.imageLock = null;
    target.imageSpeaker = null;
  }
}
