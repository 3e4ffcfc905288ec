/*
 * Declares the method through which Dagger injects the fields of a GetuiIntentService instance.
 */
package com.sysatra.app.push;

public interface GetuiIntentService_GeneratedInjector {
    void injectGetuiIntentService(GetuiIntentService intentService);
}
