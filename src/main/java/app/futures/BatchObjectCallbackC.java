/*
 * Completes the shared completer when an async step yields a ResultObject: success prepends it to
 * the caller's results list, and failure passes failureList's list while leaving results
 * unchanged.
 */
package app.futures;

import java.util.ArrayList;

import async.AsyncOps;

public class BatchObjectCallbackC implements CallbackUtils.ValueCallback {

    public final ArrayList results;
    public final AsyncOps.ResultCompleter completer;

    public BatchObjectCallbackC(
        ArrayList resultsParam,
        AsyncOps.ResultCompleter completerParam)
    {
        results = resultsParam;
        completer = completerParam;
    }

    public void prependAndComplete(CallbackUtils.ResultObject resultObject) {
        // Index 0 shifts earlier entries right, so [b, c] becomes [r, b, c], and the completer
        // receives this same list object.
        results.add(0, resultObject);
        completer.complete(results);
    }

    @Override
    public void onSuccess(Object val) {
        CallbackUtils.ResultObject resultObject = (CallbackUtils.ResultObject) val;
        prependAndComplete(resultObject);
    }

    @Override
    public void onFailure(Throwable t) {
        ArrayList resultList = CallbackUtils.failureList(t);
        completer.complete(resultList);
    }
}
