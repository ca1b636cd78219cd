/*
 * ButterKnife binding for PlaybackDialog. The constructor looks up each required view in the
 * inflated layout, stores it in the dialog's field, and routes clicks on the return button and the
 * three type boxes to onViewClicked. DebouncingOnClickListener drops further clicks until the
 * reset posted by the current click has run. unbind, called from onDestroyView, clears those
 * fields and listeners, and a second call throws IllegalStateException.
 */
package com.melbedex.edr.dialog;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melbedex.edr.R;
import com.zhy.android.percent.support.PercentRelativeLayout;

public class PlaybackDialog_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a null value marks the binding as already released.
   */
  private PlaybackDialog target;

  private View btnReturnView;
  private View cb0View;
  private View cb1View;
  private View cb2View;

  public PlaybackDialog_ViewBinding(final PlaybackDialog target, View source) {
    this.target = target;

    View view;
    // The quoted text names the field in the exception Utils throws when the view is missing or
    // has another type.
    target.textTitle = Utils.findRequiredViewAsType(source, R.id.textTitle, "field 'textTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnReturn, "field 'btnReturn' and method 'onViewClicked'");
    target.btnReturn = Utils.castView(view, R.id.btnReturn, "field 'btnReturn'", ImageButton.class);
    // Each clickable view is kept so unbind() can remove its listener.
    btnReturnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    // Views without a click handler are not kept, because unbind has no listener to remove from
    // them.
    target.rcv = Utils.findRequiredViewAsType(source, R.id.rcv, "field 'rcv'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.cb0, "field 'cb0' and method 'onViewClicked'");
    target.cb0 = Utils.castView(view, R.id.cb0, "field 'cb0'", CheckBox.class);
    cb0View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.cb1, "field 'cb1' and method 'onViewClicked'");
    target.cb1 = Utils.castView(view, R.id.cb1, "field 'cb1'", CheckBox.class);
    cb1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.cb2, "field 'cb2' and method 'onViewClicked'");
    target.cb2 = Utils.castView(view, R.id.cb2, "field 'cb2'", CheckBox.class);
    cb2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.containerProgress = Utils.findRequiredViewAsType(source, R.id.container_progress, "field 'containerProgress'", PercentRelativeLayout.class);
  }

  @Override
  public void unbind() {
    PlaybackDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so a second unbind call fails at the check above
    // instead of repeating the work.
    this.target = null;

    target.textTitle = null;
    target.btnReturn = null;
    target.rcv = null;
    target.cb0 = null;
    target.cb1 = null;
    target.cb2 = null;
    target.progressBar = null;
    target.containerProgress = null;

    // Removing the listeners stops clicks on a retained view from reaching a dialog whose fields
    // are now null.
    btnReturnView.setOnClickListener(null);
    btnReturnView = null;
    cb0View.setOnClickListener(null);
    cb0View = null;
    cb1View.setOnClickListener(null);
    cb1View = null;
    cb2View.setOnClickListener(null);
    cb2View = null;
  }
}
