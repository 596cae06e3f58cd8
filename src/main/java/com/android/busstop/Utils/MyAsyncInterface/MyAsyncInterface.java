package com.android.busstop.Utils.MyAsyncInterface;

/**
 * Receives the body of a finished server request on the UI thread.
 */
public interface MyAsyncInterface {
    void processFinish(String output);
}
