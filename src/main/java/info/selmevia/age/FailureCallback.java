/*
 * Callback that receives the exception that made an operation fail.
 */
package info.selmevia.age;

public interface FailureCallback {
    void onFailure(Exception e);
}
