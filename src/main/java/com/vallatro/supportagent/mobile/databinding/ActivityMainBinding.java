/*
 * Wraps the inflated main screen, holding typed references to seventeen child views along with the
 * root LinearLayout. The one-argument inflate delegates to the three-argument inflate, which
 * inflates the layout, optionally attaches it and then hands the root to bind. bind looks each
 * view up by its id in a fixed order and passes them to the private constructor, which only stores
 * them. As a result, each public field of a returned instance refers to a view found under the
 * root, and callers reach the root through getRoot.
 */
package com.vallatro.supportagent.mobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vallatro.supportagent.mobile.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Holds the view bind received, cast to LinearLayout. If the layout's root were some other type,
   * that cast would throw ClassCastException.
   */
  private final LinearLayout rootView;

  public final MaterialButton activateButton;

  public final TextView activationState;

  public final MaterialCardView appsCard;

  public final BottomNavigationView bottomNavigation;

  public final MaterialCardView deviceToolsCard;

  public final MaterialButton endSessionButton;

  public final MaterialCardView filesCard;

  public final ImageButton refreshButton;

  public final MaterialCardView screenshotCard;

  public final TextView sessionDescription;

  public final TextView sessionStatus;

  public final TextView sessionTitle;

  public final MaterialCardView telemetryCard;

  public final MaterialCardView workspaceCard;

  public final ImageView workspaceIcon;

  public final TextView workspaceMessage;

  public final TextView workspaceTitle;

  /**
   * Private so that instances come only from bind, which passes no argument until its lookup has
   * returned a non-null view.
   */
  private ActivityMainBinding(LinearLayout rootView, MaterialButton activateButton,
      TextView activationState, MaterialCardView appsCard, BottomNavigationView bottomNavigation,
      MaterialCardView deviceToolsCard, MaterialButton endSessionButton,
      MaterialCardView filesCard, ImageButton refreshButton, MaterialCardView screenshotCard,
      TextView sessionDescription, TextView sessionStatus, TextView sessionTitle,
      MaterialCardView telemetryCard, MaterialCardView workspaceCard, ImageView workspaceIcon,
      TextView workspaceMessage, TextView workspaceTitle) {
    this.rootView = rootView;
    this.activateButton = activateButton;
    this.activationState = activationState;
    this.appsCard = appsCard;
    this.bottomNavigation = bottomNavigation;
    this.deviceToolsCard = deviceToolsCard;
    this.endSessionButton = endSessionButton;
    this.filesCard = filesCard;
    this.refreshButton = refreshButton;
    this.screenshotCard = screenshotCard;
    this.sessionDescription = sessionDescription;
    this.sessionStatus = sessionStatus;
    this.sessionTitle = sessionTitle;
    this.telemetryCard = telemetryCard;
    this.workspaceCard = workspaceCard;
    this.workspaceIcon = workspaceIcon;
    this.workspaceMessage = workspaceMessage;
    this.workspaceTitle = workspaceTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Narrows the ViewBinding return type to LinearLayout, so callers get the concrete root
    // without a cast.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and false, the root is neither attached nor given layout params from a
    // parent; the caller must place getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false makes LayoutInflater return the layout's own root rather than
    // the parent. That matters because bind needs the layout's root as its starting point.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Attaching here, after inflation, keeps root as the layout's root while still placing it in
      // the parent when asked.
      parent.addView(root);
    }
    // Lookups therefore start at the freshly inflated root, whether or not it was attached.
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Every failed lookup breaks out of this labelled block with id still holding the id it was
    // searching for. This lets the single error path below name the exact view that was missing.
    missingId: {
      // The order of these lookups decides which id is reported when several views are absent: the
      // first one missing wins.
      id = R.id.activateButton;
      // findChildViewById searches the views under rootView. The generic result is cast to the
      // declared local type, so a view of the wrong class under this id throws ClassCastException
      // instead of returning null.
      MaterialButton activateButton = ViewBindings.findChildViewById(rootView, id);
      if (activateButton == null) {
        break missingId;
      }

      id = R.id.activationState;
      TextView activationState = ViewBindings.findChildViewById(rootView, id);
      if (activationState == null) {
        break missingId;
      }

      id = R.id.appsCard;
      MaterialCardView appsCard = ViewBindings.findChildViewById(rootView, id);
      if (appsCard == null) {
        break missingId;
      }

      id = R.id.bottomNavigation;
      BottomNavigationView bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.deviceToolsCard;
      MaterialCardView deviceToolsCard = ViewBindings.findChildViewById(rootView, id);
      if (deviceToolsCard == null) {
        break missingId;
      }

      id = R.id.endSessionButton;
      MaterialButton endSessionButton = ViewBindings.findChildViewById(rootView, id);
      if (endSessionButton == null) {
        break missingId;
      }

      id = R.id.filesCard;
      MaterialCardView filesCard = ViewBindings.findChildViewById(rootView, id);
      if (filesCard == null) {
        break missingId;
      }

      id = R.id.refreshButton;
      ImageButton refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      id = R.id.screenshotCard;
      MaterialCardView screenshotCard = ViewBindings.findChildViewById(rootView, id);
      if (screenshotCard == null) {
        break missingId;
      }

      id = R.id.sessionDescription;
      TextView sessionDescription = ViewBindings.findChildViewById(rootView, id);
      if (sessionDescription == null) {
        break missingId;
      }

      id = R.id.sessionStatus;
      TextView sessionStatus = ViewBindings.findChildViewById(rootView, id);
      if (sessionStatus == null) {
        break missingId;
      }

      id = R.id.sessionTitle;
      TextView sessionTitle = ViewBindings.findChildViewById(rootView, id);
      if (sessionTitle == null) {
        break missingId;
      }

      id = R.id.telemetryCard;
      MaterialCardView telemetryCard = ViewBindings.findChildViewById(rootView, id);
      if (telemetryCard == null) {
        break missingId;
      }

      id = R.id.workspaceCard;
      MaterialCardView workspaceCard = ViewBindings.findChildViewById(rootView, id);
      if (workspaceCard == null) {
        break missingId;
      }

      id = R.id.workspaceIcon;
      ImageView workspaceIcon = ViewBindings.findChildViewById(rootView, id);
      if (workspaceIcon == null) {
        break missingId;
      }

      id = R.id.workspaceMessage;
      TextView workspaceMessage = ViewBindings.findChildViewById(rootView, id);
      if (workspaceMessage == null) {
        break missingId;
      }

      id = R.id.workspaceTitle;
      TextView workspaceTitle = ViewBindings.findChildViewById(rootView, id);
      if (workspaceTitle == null) {
        break missingId;
      }

      // Reached only when all seventeen lookups succeeded, so the constructor never receives null.
      return new ActivityMainBinding((LinearLayout) rootView, activateButton, activationState,
          appsCard, bottomNavigation, deviceToolsCard, endSessionButton, filesCard, refreshButton,
          screenshotCard, sessionDescription, sessionStatus, sessionTitle, telemetryCard,
          workspaceCard, workspaceIcon, workspaceMessage, workspaceTitle);
    }
    // Turns the numeric id into its full resource name. For example, if workspaceTitle is missing,
    // the message ends with a name of the form package:id/workspaceTitle.
    String missingId = rootView.getResources().getResourceName(id);
    // bind therefore either returns a fully populated binding or throws; it never returns null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
