/*
 * Receives a URL; ZaptWebView invokes it after a page load finishes without an error.
 */
package tech.galvero.sdk.webapp;

public interface Callback {
    void execute(String url);
}
