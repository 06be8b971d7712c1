/*
 * Inflates the web login screen's layout and holds its root LinearLayout, its two text buttons and
 * its web view. Both inflate overloads go through bind, which looks up each view by id. When a
 * view is missing, bind throws instead of returning a binding with null fields.
 */
package com.ixtefen.sdk.android.login.web.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.ixtefen.sdk.android.R;
import com.ixtefen.sdk.android.webview.InternalWebView;

/**
 * View binding of layout activity_login_web_auth, as view binding generates it.
 */
public final class ActivityLoginWebAuthBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvBack;

  @NonNull
  public final TextView tvClose;

  @NonNull
  public final InternalWebView webview;

  private ActivityLoginWebAuthBinding(@NonNull LinearLayout rootView, @NonNull TextView tvBack,
      @NonNull TextView tvClose, @NonNull InternalWebView webview) {
    this.rootView = rootView;
    this.tvBack = tvBack;
    this.tvClose = tvClose;
    this.webview = webview;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginWebAuthBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the views with no parent, so the root gets no layout params from one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginWebAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching gives the root the parent's layout params. A true
    // attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_login_web_auth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginWebAuthBinding bind(@NonNull View rootView) {
    // id always holds the last id looked up, so on failure it is the first view that was not
    // found.
    int id = R.id.tvBack;
    TextView tvBack = rootView.findViewById(id);
    if (tvBack != null) {
      id = R.id.tvClose;
      TextView tvClose = rootView.findViewById(id);
      if (tvClose != null) {
        id = R.id.webview;
        InternalWebView webview = rootView.findViewById(id);
        if (webview != null) {
          // The layout's root must be a LinearLayout, or this cast throws.
          return new ActivityLoginWebAuthBinding((LinearLayout) rootView, tvBack, tvClose, webview);
        }
      }
    }
    // For example, when tvClose is absent, the message ends with the full resource name of
    // R.id.tvClose.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
