/*
 * Binds PlayerFragment's SurfaceView from the inflated layout and nulls it on unbind; the target
 * is dropped on the first unbind, so a second call throws.
 */
package com.synenia.castscreen.screenshare;

import android.view.SurfaceView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.synenia.castscreen.R;

public class PlayerFragment_ViewBinding implements Unbinder {
  private PlayerFragment target;

  public PlayerFragment_ViewBinding(PlayerFragment target, View source) {
    this.target = target;

    target.svAirplay = Utils.findRequiredViewAsType(source, R.id.sv_airplay, "field 'svAirplay'", SurfaceView.class);
  }

  @Override
  public void unbind() {
    PlayerFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.svAirplay = null;
  }
}
