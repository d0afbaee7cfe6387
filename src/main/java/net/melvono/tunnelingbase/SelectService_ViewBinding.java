/*
 * Binds a SelectService screen's views with Butterknife. The constructor finds two Spinner fields
 * and six clickable views in a source view tree, stores the spinners on the target, and attaches
 * click listeners that forward to the target's handler methods. It keeps the target and the
 * clickable views so that unbind can later remove the listeners and clear the spinner fields. A
 * binding can be cleared once; a second unbind throws.
 */
package net.melvono.tunnelingbase;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SelectService_ViewBinding implements Unbinder {
  /**
   * Held until unbind, which sets it to null to mark the binding as cleared.
   */
  private SelectService target;

  /**
   * Each clickable view is kept only so that unbind can remove its listener.
   */
  private View callView;
  private View telegramView;
  private View emailView;
  private View websiteView;
  private View connectView;
  private View menuView;

  @UiThread
  public SelectService_ViewBinding(SelectService target) {
    // Uses the window's decor view as the root, so every id is searched across the whole activity
    // window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SelectService_ViewBinding(final SelectService target, View source) {
    this.target = target;

    View view;
    // Fails with an error naming the quoted field if the id is missing or is not a Spinner, so a
    // layout change is caught at bind time rather than later.
    target.Services = Utils.findRequiredViewAsType(source, R.id.mode, "field 'Services'", Spinner.class);
    target.Servers = Utils.findRequiredViewAsType(source, R.id.spinner, "field 'Servers'", Spinner.class);
    view = Utils.findRequiredView(source, R.id.call, "method 'onCall'");
    callView = view;
    // The debouncing listener ignores a click that follows another too quickly, so a double tap
    // reaches onCall only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCall();
      }
    });
    view = Utils.findRequiredView(source, R.id.telegram, "method 'onTelegram'");
    telegramView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTelegram();
      }
    });
    view = Utils.findRequiredView(source, R.id.email, "method 'onEmail'");
    emailView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onEmail();
      }
    });
    view = Utils.findRequiredView(source, R.id.website, "method 'onWebsite'");
    websiteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onWebsite();
      }
    });
    view = Utils.findRequiredView(source, R.id.connect, "method 'onConnectClicked'");
    connectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onConnectClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.menu, "method 'OnMenuClicked'");
    menuView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnMenuClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectService target = this.target;
    // A repeated unbind finds target already null and throws here, before it touches any view
    // field.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.Services = null;
    target.Servers = null;

    // Each anonymous listener captures target, so removing them lets the screen be released even
    // while the views live on.
    callView.setOnClickListener(null);
    callView = null;
    telegramView.setOnClickListener(null);
    telegramView = null;
    emailView.setOnClickListener(null);
    emailView = null;
    websiteView.setOnClickListener(null);
    websiteView = null;
    connectView.setOnClickListener(null);
    connectView = null;
    menuView.setOnClickListener(null);
    menuView = null;
  }
}
