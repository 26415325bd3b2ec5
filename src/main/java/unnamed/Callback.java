/*
 * Reports an operation's failure, cancellation or success, each with an untyped argument.
 */
package unnamed;

public interface Callback {
    void onFailure(Object o);
    void onCancel(Object o);
    void onSuccess(Object o);
}
