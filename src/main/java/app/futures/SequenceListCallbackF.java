/*
 * Completes the shared completer when an async step yields a List: success prepends it to the
 * caller's results list, and failure passes failureList's list instead.
 */
package app.futures;

import java.util.ArrayList;
import java.util.List;

import async.AsyncOps;

public class SequenceListCallbackF implements CallbackUtils.ValueCallback {

    public final ArrayList results;
    public final AsyncOps.ResultCompleter completer;

    public SequenceListCallbackF(
        ArrayList resultsParam,
        AsyncOps.ResultCompleter completerParam)
    {
        results = resultsParam;
        completer = completerParam;
    }

    public void prependAndComplete(List list) {
        // The list is added as one element at index 0, not merged, so [b, c] becomes [list, b, c].
        results.add(0, list);
        completer.complete(results);
    }

    @Override
    public void onSuccess(Object val) {
        List list = (List) val;
        prependAndComplete(list);
    }

    @Override
    public void onFailure(Throwable t) {
        ArrayList resultList = CallbackUtils.failureList(t);
        completer.complete(resultList);
    }
}
