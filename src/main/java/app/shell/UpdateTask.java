/*
 * Shows the update banner in mode 0. Any other mode downloads the APK to the cache, checks it
 * against the release data, and posts AppStartupTask mode 2 on success or mode 3 on any failure.
 */
package app.shell;

import com.obbevel.mobile.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class UpdateTask implements Runnable {
    public final int mode;

    public final MainActivity activity;
    public final JSONObject info;

    public UpdateTask(MainActivity activity, JSONObject info, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.info = info;
    }

        @Override
        public final void run() {
            switch (mode) {
                case 0 -> {
                    activity.showUpdateBanner(info);
                }
                default -> {
                    // A new download overwrites the previous release.apk. ResultCallback reads
                    // this file again before installing.
                    java.io.File output = new java.io.File(activity.getCacheDir(), "release.apk");
                    HttpURLConnection connection = null;
                    try {
                        connection = (HttpsURLConnection) new URL("https://artisano.example/?soc_download=android&soc_release_check=" + System.currentTimeMillis()).openConnection();
                        // A redirect is not followed, so it gives a non-200 response, which counts
                        // as a failure.
                        connection.setInstanceFollowRedirects(false);
                        connection.setUseCaches(false);
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(20000);
                        if (connection.getResponseCode() != 200) throw new java.io.IOException();
                        // An announced size of 0 or a missing size makes the first chunk exceed
                        // the limit, so the download fails.
                        long expected = info.optLong("bytes");
                        // Stop as soon as the download exceeds the announced size or the hard limit.
                        try (java.io.InputStream input = connection.getInputStream();
                             java.io.OutputStream out = new java.io.FileOutputStream(output)) {
                            byte[] buffer = new byte[32768];
                            long total = 0;
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                total += read;
                                // For example, with an announced size of 5,000,000 bytes, a total
                                // of 5,000,001 aborts. Nothing past the allowed size is written.
                                if (total > expected || total > 100L * 1024 * 1024)
                                    throw new java.io.IOException();
                                out.write(buffer, 0, read);
                            }
                        }
                        // The activity's isVerifiedUpdate check must accept the file against the
                        // release data before install can go ahead.
                        if (!activity.isVerifiedUpdate(output, info)) throw new java.io.IOException();
                        activity.mainHandler.post(new AppStartupTask(activity, 2));
                    } catch (Exception ignored) {
                        output.delete();
                        // A partial or rejected file is deleted first. AppStartupTask mode 3 then
                        // discards the update on the main thread.
                        activity.mainHandler.post(new AppStartupTask(activity, 3));
                    } finally {
                        if (connection != null) connection.disconnect();
                    }
                }
            }
        }
}
