/*
 * Binds the views of the widget_antiblock layout to typed fields, either by inflating that layout
 * or by looking up children of an existing root view. Both inflate overloads finish in bind, which
 * resolves each required child by ID and fails at once if one is absent.
 */
package com.zalrotec.freeze.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalrotec.freeze.R;

public final class WidgetAntiblockBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout widgetBg;

  @NonNull
  public final ImageView widgetIcon;

  @NonNull
  public final FrameLayout widgetRoot;

  private WidgetAntiblockBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout widgetBg,
      @NonNull ImageView widgetIcon, @NonNull FrameLayout widgetRoot) {
    this.rootView = rootView;
    this.widgetBg = widgetBg;
    this.widgetIcon = widgetIcon;
    this.widgetRoot = widgetRoot;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetAntiblockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetAntiblockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so the inflated root, not the parent, is returned;
    // attaching is done separately below. When attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.widget_antiblock, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetAntiblockBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets any missing child break out with id still holding the ID that
    // failed, so the exception names that view.
    missingId: {
      id = R.id.widget_bg;
      FrameLayout widgetBg = ViewBindings.findChildViewById(rootView, id);
      if (widgetBg == null) {
        break missingId;
      }

      id = R.id.widget_icon;
      ImageView widgetIcon = ViewBindings.findChildViewById(rootView, id);
      if (widgetIcon == null) {
        break missingId;
      }

      // widgetRoot is the root itself, cast the same way, so a root that is not a FrameLayout
      // throws ClassCastException.
      FrameLayout widgetRoot = (FrameLayout) rootView;

      return new WidgetAntiblockBinding((FrameLayout) rootView, widgetBg, widgetIcon, widgetRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
