/*
 * Stand-in for Crosswalk's org.xwalk.core.JavascriptInterface (Crosswalk is not served): the
 * annotation that marks a method as callable from the page's JavaScript.
 */
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
