/*
 * The two page operations the app uses: loading a URL and running script.
 */
package q0;

public interface WebViewInterface {
    void loadUrl(String url);

    void runJavascript(String script);
}
