/*
 * Toothpick factory for OneDriveLoginActivity: createInstance keeps the scope it is given, since
 * getTargetScope returns it unchanged, builds the activity with its no-argument constructor and
 * has the member injector fill its fields before returning it. Every annotation query answers
 * false, so instances are not tied to a scope, singleton or releasable setting.
 */
package com.cylenex.autosync.app;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class OneDriveLoginActivity__Factory implements Factory<OneDriveLoginActivity> {
  private MemberInjector<OneDriveLoginActivity> memberInjector =
      new OneDriveLoginActivity__MemberInjector();

  @Override
  @SuppressWarnings("unchecked")
  public OneDriveLoginActivity createInstance(Scope scope) {
    scope = getTargetScope(scope);
    OneDriveLoginActivity oneDriveLoginActivity = new OneDriveLoginActivity();
    memberInjector.inject(oneDriveLoginActivity, scope);
    return oneDriveLoginActivity;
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
  public boolean hasScopeAnnotation() {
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
}
