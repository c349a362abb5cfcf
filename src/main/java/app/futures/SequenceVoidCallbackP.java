/*
 * Completes the shared completer when a no-value async step ends: success reuses the caller's
 * results list, and failure passes the list failureList builds from the throwable.
 */
package app.futures;

import java.util.ArrayList;

import async.AsyncOps;

public class SequenceVoidCallbackP implements CallbackUtils.VoidCallback {

    public final ArrayList results;
    public final AsyncOps.ResultCompleter completer;

    public SequenceVoidCallbackP(
        ArrayList resultsParam,
        AsyncOps.ResultCompleter completerParam)
    {
        results = resultsParam;
        completer = completerParam;
    }

    @Override
    public void onSuccess() {
        // A null placeholder takes index 0, so [x, y] becomes [null, x, y].
        results.add(0, null);
        completer.complete(results);
    }

    @Override
    public void onFailure(Throwable t) {
        ArrayList resultList = CallbackUtils.failureList(t);
        completer.complete(resultList);
    }
}
