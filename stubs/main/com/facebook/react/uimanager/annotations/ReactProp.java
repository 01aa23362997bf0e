// Stand-in for React Native's ReactProp (not served): marks a view manager's prop setters; only the members this app uses.
package com.facebook.react.uimanager.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactProp {
  String name();

  boolean defaultBoolean() default false;

  float defaultFloat() default 0f;

  double defaultDouble() default 0d;
}
