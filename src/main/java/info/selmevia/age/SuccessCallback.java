/*
 * Callback that receives an integer result when an operation succeeds.
 */
package info.selmevia.age;

public interface SuccessCallback {
    void onSuccess(int result);
}
