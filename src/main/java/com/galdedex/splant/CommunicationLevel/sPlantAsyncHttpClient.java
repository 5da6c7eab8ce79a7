/*
 * Holds a single AsyncHttpClient behind a lazily made singleton, so all screens share one client
 * and their requests can be cancelled together. post builds each URL from the base URL and the
 * path. The library runs the request off the calling thread and reports the outcome to the
 * handler.
 */
package com.galdedex.splant.CommunicationLevel;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * The one HTTP client of the app; paths are relative to the server URL.
 */
public class sPlantAsyncHttpClient {

    private static sPlantAsyncHttpClient instance;

    private final AsyncHttpClient client = new AsyncHttpClient();

    private sPlantAsyncHttpClient() {
    }

    /**
     * synchronized so that two threads calling it first both get the same instance.
     */
    public static synchronized sPlantAsyncHttpClient getInstance() {
        if (instance == null) {
            instance = new sPlantAsyncHttpClient();
        }
        return instance;
    }

    /**
     * @return the server's base URL, from the system property "splant.server".
     */
    public String getServerUrl() {
        return System.getProperty("splant.server", "http://203.0.113.10");
    }

    /**
     * Posts params as a form to the server URL followed by path.
     */
    public void post(String path, RequestParams params, ResponseHandlerInterface handler) {
        // No separator is added, so path must begin with "/" because the base and the path are
        // joined exactly as they are.
        client.post(getServerUrl() + path, params, handler);
    }

    public void cancelAllRequests(boolean mayInterruptIfRunning) {
        client.cancelAllRequests(mayInterruptIfRunning);
    }
}
