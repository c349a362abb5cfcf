/*
 * Completes the shared completer after a no-value async step: success passes the caller's results
 * list, and failure passes a list built by failureList from the throwable.
 */
package app.futures;

import java.util.ArrayList;

import async.AsyncOps;

public class SequenceVoidCallbackU implements CallbackUtils.VoidCallback {

    public final ArrayList results;
    public final AsyncOps.ResultCompleter completer;

    public SequenceVoidCallbackU(
        ArrayList resultsParam,
        AsyncOps.ResultCompleter completerParam)
    {
        results = resultsParam;
        completer = completerParam;
    }

    @Override
    public void onSuccess() {
        // A null placeholder occupies index 0, turning [x, y] into [null, x, y].
        results.add(0, null);
        completer.complete(results);
    }

    @Override
    public void onFailure(Throwable t) {
        ArrayList resultList = CallbackUtils.failureList(t);
        completer.complete(resultList);
    }
}
