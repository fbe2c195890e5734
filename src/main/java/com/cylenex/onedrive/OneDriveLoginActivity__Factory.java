/*
 * Builds OneDriveLoginActivity instances for the toothpick injector. createInstance constructs the
 * activity with its no-argument constructor, then has the member injector fill its fields from the
 * given scope, which getTargetScope returns unchanged. Every annotation query answers false, so no
 * singleton, releasable or scope annotation is reported and each call creates a new activity.
 */
package com.cylenex.onedrive;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class OneDriveLoginActivity__Factory implements Factory<OneDriveLoginActivity> {
  private MemberInjector<OneDriveLoginActivity> memberInjector = new OneDriveLoginActivity__MemberInjector();

  @Override
  public OneDriveLoginActivity createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    OneDriveLoginActivity activity = new OneDriveLoginActivity();
    memberInjector.inject(activity, targetScope);
    return activity;
  }

  @Override
  public Scope getTargetScope(Scope scope) {
    return scope;
  }

  @Override
  public boolean hasProvidesSingletonAnnotation() {
    return false;
  }

  @Override
  public boolean hasProvidesReleasableAnnotation() {
    return false;
  }

  @Override
  public boolean hasReleasableAnnotation() {
    return false;
  }

  @Override
  public boolean hasSingletonAnnotation() {
    return false;
  }

  @Override
  public boolean hasScopeAnnotation() {
    return false;
  }
}
