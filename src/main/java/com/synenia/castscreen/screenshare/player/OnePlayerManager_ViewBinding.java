package com.synenia.castscreen.screenshare.player;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.Group;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.synenia.castscreen.R;
import com.synenia.castscreen.screenshare.widget.StrokeTextView;

/**
 * Binds OnePlayerManager's view fields and click handlers to one player tile; ButterKnife.bind
 * finds this class by name.
 */
public class OnePlayerManager_ViewBinding implements Unbinder {
  private OnePlayerManager target;

  private View btnHideView;
  private View ivMaxView;
  private View ivMinView;
  private View ivVolumeView;
  private View btnLeftEscView;
  private View btnLeftNextView;
  private View btnLeftPreviousView;
  private View btnRightEscView;
  private View btnRightNextView;
  private View btnRightPreviousView;
  private View viewPlayerLayoutView;
  private View ivCloseView;

  public OnePlayerManager_ViewBinding(final OnePlayerManager target, View source) {
    this.target = target;

    View view;
    target.mContentView = Utils.findRequiredViewAsType(source, R.id.view_content_window, "field 'mContentView'", FrameLayout.class);
    target.view_title = Utils.findRequiredViewAsType(source, R.id.view_connected_title, "field 'view_title'", View.class);
    target.mediaIcon = Utils.findRequiredViewAsType(source, R.id.view_media_icon, "field 'mediaIcon'", RelativeLayout.class);
    target.mediaController = Utils.findRequiredViewAsType(source, R.id.view_media_controller, "field 'mediaController'", View.class);
    view = Utils.findRequiredView(source, R.id.btn_hide, "field 'mHidButton' and method 'onViewClicked'");
    target.mHidButton = Utils.castView(view, R.id.btn_hide, "field 'mHidButton'", ImageButton.class);
    btnHideView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.tvClientName = Utils.findRequiredViewAsType(source, R.id.tv_dev_name, "field 'tvClientName'", StrokeTextView.class);
    view = Utils.findRequiredView(source, R.id.iv_max, "field 'maxButton' and method 'onButtonMax'");
    target.maxButton = Utils.castView(view, R.id.iv_max, "field 'maxButton'", ImageView.class);
    ivMaxView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonMax(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_min, "field 'minButton' and method 'onButtonMin'");
    target.minButton = Utils.castView(view, R.id.iv_min, "field 'minButton'", ImageView.class);
    ivMinView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonMin(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_volume, "field 'btn_volume' and method 'onButtonVolume'");
    target.btn_volume = Utils.castView(view, R.id.iv_volume, "field 'btn_volume'", ImageView.class);
    ivVolumeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonVolume(p0);
      }
    });
    target.groupLeftPpt = Utils.findRequiredViewAsType(source, R.id.group_left, "field 'groupLeftPpt'", Group.class);
    view = Utils.findRequiredView(source, R.id.btn_left_esc, "field 'btnLeftEsc' and method 'onViewClicked'");
    target.btnLeftEsc = Utils.castView(view, R.id.btn_left_esc, "field 'btnLeftEsc'", ImageButton.class);
    btnLeftEscView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_left_next, "field 'btnLeftNext' and method 'onViewClicked'");
    target.btnLeftNext = Utils.castView(view, R.id.btn_left_next, "field 'btnLeftNext'", ImageButton.class);
    btnLeftNextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_left_previous, "field 'btnLeftPrevious' and method 'onViewClicked'");
    target.btnLeftPrevious = Utils.castView(view, R.id.btn_left_previous, "field 'btnLeftPrevious'", ImageButton.class);
    btnLeftPreviousView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.groupRightPpt = Utils.findRequiredViewAsType(source, R.id.group_right, "field 'groupRightPpt'", Group.class);
    view = Utils.findRequiredView(source, R.id.btn_right_esc, "field 'btnRightEsc' and method 'onViewClicked'");
    target.btnRightEsc = Utils.castView(view, R.id.btn_right_esc, "field 'btnRightEsc'", ImageButton.class);
    btnRightEscView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_right_next, "field 'btnRightNext' and method 'onViewClicked'");
    target.btnRightNext = Utils.castView(view, R.id.btn_right_next, "field 'btnRightNext'", ImageButton.class);
    btnRightNextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_right_previous, "field 'btnRightPrevious' and method 'onViewClicked'");
    target.btnRightPrevious = Utils.castView(view, R.id.btn_right_previous, "field 'btnRightPrevious'", ImageButton.class);
    btnRightPreviousView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.view_player_layout, "method 'onPlayerClick'");
    viewPlayerLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPlayerClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_close, "method 'onButtonClose'");
    ivCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onButtonClose(p0);
      }
    });
  }

  @Override
  public void unbind() {
    OnePlayerManager target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContentView = null;
    target.view_title = null;
    target.mediaIcon = null;
    target.mediaController = null;
    target.mHidButton = null;
    target.tvClientName = null;
    target.maxButton = null;
    target.minButton = null;
    target.btn_volume = null;
    target.groupLeftPpt = null;
    target.btnLeftEsc = null;
    target.btnLeftNext = null;
    target.btnLeftPrevious = null;
    target.groupRightPpt = null;
    target.btnRightEsc = null;
    target.btnRightNext = null;
    target.btnRightPrevious = null;

    btnHideView.setOnClickListener(null);
    btnHideView = null;
    ivMaxView.setOnClickListener(null);
    ivMaxView = null;
    ivMinView.setOnClickListener(null);
    ivMinView = null;
    ivVolumeView.setOnClickListener(null);
    ivVolumeView = null;
    btnLeftEscView.setOnClickListener(null);
    btnLeftEscView = null;
    btnLeftNextView.setOnClickListener(null);
    btnLeftNextView = null;
    btnLeftPreviousView.setOnClickListener(null);
    btnLeftPreviousView = null;
    btnRightEscView.setOnClickListener(null);
    btnRightEscView = null;
    btnRightNextView.setOnClickListener(null);
    btnRightNextView = null;
    btnRightPreviousView.setOnClickListener(null);
    btnRightPreviousView = null;
    viewPlayerLayoutView.setOnClickListener(null);
    viewPlayerLayoutView = null;
    ivCloseView.setOnClickListener(null);
    ivCloseView = null;
  }
}
