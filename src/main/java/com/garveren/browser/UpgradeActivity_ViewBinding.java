/*
 * Binds UpgradeActivity's views from a layout root. The constructor stores five text views and the
 * start button in the activity's fields, and wires both buttons to the activity's click handlers.
 * unbind reverses all of this and may run only once, since a second call throws.
 */
package com.garveren.browser;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class UpgradeActivity_ViewBinding implements Unbinder {
  private UpgradeActivity target;

  /**
   * Kept so unbind can detach the listener, because the cancel button has no field of its own on
   * the activity.
   */
  private View startButtonView;

  private View cancelButtonView;

  @UiThread
  public UpgradeActivity_ViewBinding(final UpgradeActivity target, View source) {
    this.target = target;

    View view;
    // Throws if the id is missing from the layout or the view has the wrong type; the quoted text
    // names the member in that error.
    target.tv_title = Utils.findRequiredViewAsType(source, R.id.tv_UpgradeActivity_title, "field 'tv_title'", TextView.class);
    target.tv_version = Utils.findRequiredViewAsType(source, R.id.tv_UpgradeActivity_version, "field 'tv_version'", TextView.class);
    target.tv_size = Utils.findRequiredViewAsType(source, R.id.tv_UpgradeActivity_size, "field 'tv_size'", TextView.class);
    target.tv_time = Utils.findRequiredViewAsType(source, R.id.tv_UpgradeActivity_time, "field 'tv_time'", TextView.class);
    target.tv_content = Utils.findRequiredViewAsType(source, R.id.tv_UpgradeActivity_content, "field 'tv_content'", TextView.class);
    // One lookup serves both the bt_start field and the onStartClick handler.
    view = Utils.findRequiredView(source, R.id.bt_UpgradeActivity_start, "field 'bt_start' and method 'onStartClick'");
    target.bt_start = Utils.castView(view, R.id.bt_UpgradeActivity_start, "field 'bt_start'", Button.class);
    startButtonView = view;
    // The debouncing listener ignores repeat taps that arrive in quick succession, so onStartClick
    // runs once per burst of taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onStartClick();
      }
    });
    // Only the handler is bound here; the view is looked up solely to attach the click listener.
    view = Utils.findRequiredView(source, R.id.bt_UpgradeActivity_cancel, "method 'onCancelClick'");
    cancelButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCancelClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    UpgradeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are reset, so any later call fails at the check above.
    this.target = null;

    target.tv_title = null;
    target.tv_version = null;
    target.tv_size = null;
    target.tv_time = null;
    target.tv_content = null;
    target.bt_start = null;

    // Removing the listeners drops the anonymous classes' hold on the activity, so views that
    // outlive it do not keep it reachable.
    startButtonView.setOnClickListener(null);
    startButtonView = null;
    cancelButtonView.setOnClickListener(null);
    cancelButtonView = null;
  }
}
