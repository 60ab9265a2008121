/*
 * Callback that receives an array of names together with an array of integer results.
 */
package keychain;

public interface ResultCallback {
    void onResult(String[] names, int[] results);
}
