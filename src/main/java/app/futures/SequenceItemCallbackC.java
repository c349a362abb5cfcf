/*
 * Completes the shared completer once a step produces an ItemRecord: on success it is cast and
 * prepended to the caller's results list, and on failure failureList's list is sent instead.
 */
package app.futures;

import java.util.ArrayList;

import async.AsyncOps;

public class SequenceItemCallbackC implements CallbackUtils.ValueCallback {

    public final ArrayList results;
    public final AsyncOps.ResultCompleter completer;

    public SequenceItemCallbackC(
        ArrayList resultsParam,
        AsyncOps.ResultCompleter completerParam)
    {
        results = resultsParam;
        completer = completerParam;
    }

    public void prependAndComplete(CallbackUtils.ItemRecord item) {
        // Index 0 insertion moves prior entries right, so [b, c] with item i becomes [i, b, c].
        results.add(0, item);
        completer.complete(results);
    }

    @Override
    public void onSuccess(Object val) {
        CallbackUtils.ItemRecord item = (CallbackUtils.ItemRecord) val;
        prependAndComplete(item);
    }

    @Override
    public void onFailure(Throwable t) {
        ArrayList resultList = CallbackUtils.failureList(t);
        completer.complete(resultList);
    }
}
