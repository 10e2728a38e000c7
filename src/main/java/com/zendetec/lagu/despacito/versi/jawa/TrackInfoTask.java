package com.zendetec.lagu.despacito.versi.jawa;

import android.os.AsyncTask;

/**
 * A track-info lookup off the main thread. It reports through its callback: the result, or the
 * exception the lookup ended with.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, LookupResult> {
    public interface TrackInfoCallback {
        void trackInformationRetrieved(String uri, AudioItem item, LookupResult result);

        void trackInformationFailed(String uri, Exception exception);
    }

    private final TrackInfoCallback callback;
    private String uri;
    private Exception exception;

    protected TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /** Looks the track up; an exception is reported as the failure. */
    protected abstract LookupResult lookup(Params param) throws Exception;

    @SafeVarargs
    @Override
    protected final LookupResult doInBackground(Params... params) {
        uri = String.valueOf(params[0]);
        try {
            return lookup(params[0]);
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(LookupResult result) {
        if (exception != null) {
            callback.trackInformationFailed(uri, exception);
        } else {
            callback.trackInformationRetrieved(uri, null, result);
        }
    }
}
