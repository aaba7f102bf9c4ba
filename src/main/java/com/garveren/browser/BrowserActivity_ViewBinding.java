/*
 * Connects BrowserActivity's annotated view fields to views found under a given root, and clears
 * them again. The constructor looks up each id and fails if a view is missing or has the wrong
 * type. unbind nulls the fields and may run only once.
 */
package com.garveren.browser;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class BrowserActivity_ViewBinding implements Unbinder {
  private BrowserActivity target;

  @UiThread
  public BrowserActivity_ViewBinding(BrowserActivity target, View source) {
    this.target = target;

    target.et_inputUrl = Utils.findRequiredViewAsType(source, R.id.et_inputUrl, "field 'et_inputUrl'", EditText.class);
    // The view id iv_go is bound to the Button field bt_go.
    target.bt_go = Utils.findRequiredViewAsType(source, R.id.iv_go, "field 'bt_go'", Button.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
    target.iv_logo = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'iv_logo'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BrowserActivity target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.et_inputUrl = null;
    target.bt_go = null;
    target.progressBar = null;
    target.iv_logo = null;
  }
}
