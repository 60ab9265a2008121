/*
 * Saves, reads and deletes small text files for web pages, one request at a time on a single
 * background thread. handleRequest routes by exact URI path to an async wrapper. Each worker
 * validates and rewrites the filename, picks a storage folder and reports the outcome as a JSON
 * status passed to a JavaScript callback. On API 28 and lower with external storage mounted, the
 * folder is Documents/<package name> on shared storage and needs the write permission; otherwise
 * it is the app's private files directory. PermissionResultHandler carries a pending request
 * through the permission dialog.
 */
package keychain;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import q0.JsUtils;
import q0.WebViewHost;

public class FileSystemHandler {
    final class PermissionResultHandler implements ResultCallback {
        /**
         * One-element array shared with requestStoragePermission so this handler can write the
         * outcome into it.
         */
        final boolean[] granted;
        final Activity activity;
        final String url;
        final String callback;

        PermissionResultHandler(Activity activity, String url, String callback, boolean[] granted) {
            super();
            this.granted = granted;
            this.activity = activity;
            this.url = url;
            this.callback = callback;
        }

        @Override
        public void onResult(String[] permissionName, int[] grantResult) {
            // Only the first result is checked because requestStoragePermission asks for a single
            // permission. On grant, the original request URL is loaded again in the host web view;
            // the cast requires the activity to be a WebViewHost.
            if(grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                this.granted[0] = true;
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CallbackHelper.loadUrlInWebView(((WebViewHost)activity).getWebView(), url);
                    }
                });
                return;
            }

            // A denial is reported as permission-denied only when a callback name was supplied;
            // deleteFile and readFile pass null, so their pages get no answer.
            this.granted[0] = false;
            if(this.callback != null) {
                try {
                    String js = JsUtils.createJsForCallback(this.callback, new JSONObject().put("status", "permission-denied"));
                    CallbackHelper.runOnUiThread(this.activity, js);
                }
                catch(JSONException e) {
                    Log.d(FileSystemHandler.TAG, "Error sending permission status to callback :- "
                            + e.getMessage());
                }
            }
        }
    }

    private static final String TAG;
    private final Executor executor;

    static {
        TAG = "o0.n";
    }

    public FileSystemHandler() {
        super();
        // A single worker keeps file operations in submission order and never overlapping.
        this.executor = Executors.newSingleThreadExecutor();
    }

    private void deleteFileAsync(Activity activity, Uri url, JSONObject serverData) {
        this.executor.execute(() -> this.deleteFile(serverData, activity, url));
    }

    // Returns true only if the permission is already held; otherwise the answer arrives later through the handler.
    private boolean requestStoragePermission(Activity activity, String url, String callback) {
        boolean[] granted = {false};
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            CallbackHelper.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionResultHandler(activity, url, callback, granted));
        }
        else {
            granted[0] = true;
        }

        return granted[0];
    }

    /**
     * Rewrites an already validated name: it cuts the name to 255 characters, then turns every dot
     * and space into an underscore, so "my notes.txt" becomes "my_notes_txt". The extension is
     * therefore never kept, and the result holds only letters, digits, dashes and underscores.
     */
    private String sanitizeFilename(String filename) {
        if(filename.length() > 255) {
            filename = filename.substring(0, 255);
        }

        if(filename.contains(".")) {
            filename = filename.replaceAll("\\.", "_");
        }

        return filename.contains(" ") ? filename.replaceAll(" ", "_") : filename;
    }

    private void deleteFile(JSONObject serverData, Activity activity, Uri url) {
        try {
            // A missing filename reads as the empty string, which validateFilename rejects.
            String filename = serverData.optString("filename");
            // The reply goes to statuscallback when given, else to callback, else to an empty
            // name.
            String callbackName = serverData.optString("statuscallback", serverData.optString("callback", ""));
            if(!this.validateFilename(activity, filename, callbackName)) {
                return;
            }

            filename = this.sanitizeFilename(filename);
            File storageDir = null;
            // Shared storage is used only when it is mounted and the device runs API 28 or lower;
            // in every other case the app's private files directory is used and no permission is
            // needed.
            if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                storageDir = activity.getFilesDir();
            }
            else if(!this.requestStoragePermission(activity, url.toString(), null)) {
                return;
            }
            else {
                String path = activity.getExternalFilesDir(null).getAbsolutePath();
                // Cuts the app-specific external path at Android/data to get the shared storage
                // root, then appends Documents/<package name>. For example,
                // /storage/emulated/0/Android/data/<package>/files becomes /storage/emulated/0/.
                path = path.substring(0, path.indexOf("Android/data"));
                storageDir = new File(path + "Documents" + File.separator + activity.getPackageName());
            }

            String folderPath = storageDir.getAbsolutePath();
            File folder = new File(folderPath);
            File userFile = new File(folderPath, filename);
            // A missing folder or a missing file both answer file-not-found; otherwise the result
            // of File.delete picks success or delete-error.
            if(folder.exists() && userFile.exists()) {
                CallbackHelper.runOnUiThread(activity, JsUtils.createJsForCallback(callbackName, userFile.delete() ?
                        new JSONObject().put("status", "success") :
                        new JSONObject().put("status", "delete-error")));
                return;
            }

            CallbackHelper.runOnUiThread(activity, JsUtils.createJsForCallback(callbackName, new JSONObject().put(
                    "status", "file-not-found")));
        }
        catch(JSONException e) {
            Log.d(FileSystemHandler.TAG, "GoNative Delete file error: Caused by :- " +
                    e.getMessage());
        }
    }

    private void readFile(JSONObject serverData, Activity activity, Uri url) {
        String filename;
        // Unlike delete and save, the read reply goes only to the callback key.
        String callbackName = serverData.optString("callback");
        try {
            filename = serverData.optString("filename");
            if(!this.validateFilename(activity, filename, callbackName)) {
                return;
            }

            filename = this.sanitizeFilename(filename);
            File storageDir = null;
            if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                storageDir = activity.getFilesDir();
            }
            else if(!this.requestStoragePermission(activity, url.toString(), null)) {
                return;
            }
            else {
                String path = activity.getExternalFilesDir(null).getAbsolutePath();
                path = path.substring(0, path.indexOf("Android/data"));
                storageDir = new File(path + "Documents" + File.separator + activity.getPackageName());
            }

            String folderPath = storageDir.getAbsolutePath();
            File folder = new File(folderPath);
            File userFile = new File(folderPath, filename);
            if(folder.exists() && userFile.exists()) {
                // Bytes are copied one read at a time into memory, then decoded by toString with
                // the platform default charset, the same charset saveFile uses to encode.
                ByteArrayOutputStream contents = new ByteArrayOutputStream();
                try(InputStream fis = new FileInputStream(userFile)) {
                    while(true) {
                        int buffer = fis.read();
                        if(buffer == -1) {
                            break;
                        }

                        contents.write(buffer);
                    }
                }

                // The whole file text is sent back as the data field with status success.
                CallbackHelper.runOnUiThread(activity, JsUtils.createJsForCallback(callbackName, new JSONObject().put(
                        "data", contents.toString()).put("status", "success")));
                return;
            }

            CallbackHelper.runOnUiThread(activity, JsUtils.createJsForCallback(callbackName, new JSONObject().put("status",
                    "file-not-found")));
            return;
        }
        catch(IOException e) {
            // If even the read-error payload cannot be built, the null script is passed on and
            // evaluateJavascript skips it, so the page gets no reply.
            String callbackResponse = null;
            try {
                callbackResponse = JsUtils.createJsForCallback(callbackName, new JSONObject().put("status", "read-error"));
            }
            catch(JSONException jsonException) {
                jsonException.printStackTrace();
            }

            CallbackHelper.runOnUiThread(activity, callbackResponse);
            Log.d(FileSystemHandler.TAG, "GoNative read preferences error:- Caused by: " + e.getMessage());
        }
        catch(JSONException e) {
            Log.d(FileSystemHandler.TAG, "GoNative read preferences error: JSON Exception - Caused by: " +
                    e.getMessage());
        }
    }

    private void saveFile(JSONObject serverData, Activity activity, Uri url) {
        // Taken before the try so the catch block can report write-error to the same callback.
        String callbackName = serverData.optString("statuscallback", serverData.optString("callback", ""));
        try {
            String filename = serverData.optString("filename");
            // Unlike read and delete, the permission is checked before the filename, and whenever
            // the API is 28 or lower, even if the private directory will be used. A denial reaches
            // this callback as permission-denied.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                if(!this.requestStoragePermission(activity, url.toString(), callbackName)) {
                    return;
                }
            }

            if(!this.validateFilename(activity, filename, callbackName)) {
                return;
            }

            filename = this.sanitizeFilename(filename);
            // A missing data key saves an empty file.
            String userData = serverData.optString("data");
            File storageDir = null;
            if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                storageDir = activity.getFilesDir();
            }
            else {
                String path = activity.getExternalFilesDir(null).getAbsolutePath();
                path = path.substring(0, path.indexOf("Android/data"));
                storageDir = new File(path + "Documents" + File.separator + activity.getPackageName());
            }

            String folderPath = storageDir.getAbsolutePath();
            File folder = new File(folderPath);
            // Only the shared Documents folder may be missing; mkdir creates just the last level,
            // so its parent must already exist.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && !folder.exists()) {
                folder.mkdir();
            }

            File userFile = new File(folderPath, filename);
            if(!userFile.exists()) {
                userFile.createNewFile();
            }

            // FileOutputStream replaces any earlier contents, so a save overwrites rather than
            // appends.
            try(OutputStream fos = new FileOutputStream(userFile)) {
                fos.write(userData.getBytes());
            }

            if(!callbackName.isEmpty()) {
                CallbackHelper.runOnUiThread(activity, JsUtils.createJsForCallback(callbackName, new JSONObject().put(
                        "status", "success")));
            }

            return;
        }
        catch(Exception e) {
            Log.d(FileSystemHandler.TAG, "GoNative Preferences error :- " + e.getMessage());
            CallbackHelper.runStatusCallback(activity, callbackName, "write-error");
        }
    }

    private void readFileAsync(Activity activity, Uri url, JSONObject serverData) {
        this.executor.execute(() -> this.readFile(serverData, activity, url));
    }

    private void saveFileAsync(Activity activity, Uri url, JSONObject serverData) {
        this.executor.execute(() -> this.saveFile(serverData, activity, url));
    }

    /**
     * Accepts only non-empty names made of letters, digits, dash, underscore, dot and space, which
     * keeps path separators out of the built path. A rejected name sends filename-error and
     * returns false.
     */
    private boolean validateFilename(Activity activity, String filename, String callbackName) {
        if(!filename.matches("[-_. A-Za-z0-9]+")) {
            try {
                CallbackHelper.runOnUiThread(activity, JsUtils.createJsForCallback(callbackName, new JSONObject().put(
                        "status", "filename-error")));
                return false;
            }
            catch(JSONException e) {
                Log.d(FileSystemHandler.TAG, "GoNative Callback Error :- " + e.getMessage());
            }
        }

        return true;
    }

    /**
     * Requests whose path is not exactly /filesystem/save, read or delete, or that carry no
     * params, are ignored without a reply; a URI with no path fails requireNonNull.
     */
    public void handleRequest(Activity activity, Uri requestUri, JSONObject params) {
        if(requestUri == null) {
            return;
        }

        String path = requestUri.getPath();
        Objects.requireNonNull(path);
        if(!path.contains("/filesystem/")) {
            return;
        }

        if("/filesystem/save".equals(requestUri.getPath()) && params != null) {
            this.saveFileAsync(activity, requestUri, params);
            return;
        }

        if("/filesystem/read".equals(requestUri.getPath()) && params != null) {
            this.readFileAsync(activity, requestUri, params);
            return;
        }
        else if("/filesystem/delete".equals(requestUri.getPath()) && params != null) {
            this.deleteFileAsync(activity, requestUri, params);
        }
    }
}
