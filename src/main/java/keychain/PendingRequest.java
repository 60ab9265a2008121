/*
 * Holds an array of names with the ResultCallback meant to receive their results.
 */
package keychain;

class PendingRequest {
    ResultCallback callback;
    String[] names;

    PendingRequest(String[] names, ResultCallback callback) {
        this.names = names;
        this.callback = callback;
    }
}
