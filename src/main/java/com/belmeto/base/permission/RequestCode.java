/*
 * Holds one request code; having no @Retention, it cannot be read through reflection at run time.
 */
package com.belmeto.base.permission;

public @interface RequestCode {
    int value();
}
