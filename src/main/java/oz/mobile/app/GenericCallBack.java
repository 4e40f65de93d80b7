/*
 * Single-method callback that hands one untyped result to done.
 */
package oz.mobile.app;

public interface GenericCallBack {
    public void done(Object result);
}
