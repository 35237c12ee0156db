/*
 * Wraps an AsyncTask that checks connectivity off the main thread and passes the resulting boolean
 * to a listener back on the main thread.
 */
package com.cydelin.dolphins.jigsaw.puzzle.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

public class InternetHelper {

    /**
     * Reports whether the device is online, as ConnectivityManager sees its active network.
     */
    public static class PingGoogleTask extends AsyncTask<Context, Void, Boolean> {

        public interface OnTaskCompleted {
            void onTaskCompleted(Boolean result);
        }

        private final OnTaskCompleted listener;

        public PingGoogleTask(OnTaskCompleted listener) {
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Context... contexts) {
            // execute must be given at least one Context, and only the first one is used.
            ConnectivityManager cm = (ConnectivityManager) contexts[0].getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager and the absence of an active network both count as
            // offline.
            NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
            return network != null && network.isConnected();
        }

        @Override
        protected void onPostExecute(Boolean online) {
            // This runs on the main thread, so the listener may touch views; the listener must be
            // non-null.
            listener.onTaskCompleted(online);
        }
    }
}
