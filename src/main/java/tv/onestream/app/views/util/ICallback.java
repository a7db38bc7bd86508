/*
 * Callback contract with one method that takes no arguments and returns nothing, so implementers
 * receive no result data.
 */
package tv.onestream.app.views.util;

public interface ICallback {
    public void onSuccess();
}
