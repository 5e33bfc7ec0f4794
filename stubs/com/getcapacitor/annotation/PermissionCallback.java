/*
 * Stand-in for Capacitor's PermissionCallback annotation (see com.getcapacitor.JSObject for why):
 * marks the methods that take the user's answer to a permission request.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PermissionCallback {
}
