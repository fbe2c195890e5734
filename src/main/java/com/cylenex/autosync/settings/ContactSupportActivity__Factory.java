/*
 * Toothpick factory for ContactSupportActivity: createInstance passes the scope through
 * getTargetScope, which returns it unchanged, constructs the activity with no arguments and lets
 * the member injector fill its fields before returning it. All five annotation queries return
 * false, so no scope, singleton or releasable handling applies to this type.
 */
package com.cylenex.autosync.settings;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class ContactSupportActivity__Factory implements Factory<ContactSupportActivity> {
  private MemberInjector<ContactSupportActivity> memberInjector =
      new ContactSupportActivity__MemberInjector();

  @Override
  @SuppressWarnings("unchecked")
  public ContactSupportActivity createInstance(Scope scope) {
    scope = getTargetScope(scope);
    ContactSupportActivity contactSupportActivity = new ContactSupportActivity();
    memberInjector.inject(contactSupportActivity, scope);
    return contactSupportActivity;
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
