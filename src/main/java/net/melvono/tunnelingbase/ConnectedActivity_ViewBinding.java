/*
 * Binds ConnectedActivity's three TextView fields and its disconnect button to views found by id
 * under a root view, and clears those bindings again. The one-argument constructor uses the
 * activity window's decor view as the root. Clicks are forwarded to onDisconnected through a
 * DebouncingOnClickListener, and unbind nulls the fields and detaches the listener.
 */
package net.melvono.tunnelingbase;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ConnectedActivity_ViewBinding implements Unbinder {
  private ConnectedActivity target;

  private View view2131296338;

  @UiThread
  public ConnectedActivity_ViewBinding(ConnectedActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ConnectedActivity_ViewBinding(final ConnectedActivity target, View source) {
    this.target = target;

    View view;
    // Throws if a view with the id is absent or has the wrong type.
    target.dayLeft = Utils.findRequiredViewAsType(source, R.id.dayleft1, "field 'dayLeft'", TextView.class);
    target.connectionTime = Utils.findRequiredViewAsType(source, R.id.connection_time1, "field 'connectionTime'", TextView.class);
    target.expireDate = Utils.findRequiredViewAsType(source, R.id.timeleft1, "field 'expireDate'", TextView.class);
    view = Utils.findRequiredView(source, R.id.disconnect_button, "method 'onDisconnected'");
    // The button is kept so unbind can remove its listener.
    view2131296338 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDisconnected();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ConnectedActivity target = this.target;
    // Bindings can be cleared only once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dayLeft = null;
    target.connectionTime = null;
    target.expireDate = null;

    view2131296338.setOnClickListener(null);
    view2131296338 = null;
  }
}
