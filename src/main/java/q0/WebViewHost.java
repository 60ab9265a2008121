/*
 * Lets code reach the page an Activity hosts; MainActivity implements it.
 */
package q0;

public interface WebViewHost {
    WebViewInterface getWebView();
}
