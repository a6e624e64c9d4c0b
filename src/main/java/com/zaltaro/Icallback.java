/*
 * Receives the status string the login service reports back through AppSDK.
 */
package com.zaltaro;

public interface Icallback {
    void callback(String str);
}
