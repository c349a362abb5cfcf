/*
 * Completes the shared completer once a step produces a String: success prepends it to the
 * caller's results list, and failure sends the list failureList builds.
 */
package app.futures;

import java.util.ArrayList;

import async.AsyncOps;

public class SequenceStringCallbackM implements CallbackUtils.ValueCallback {

    public final ArrayList results;
    public final AsyncOps.ResultCompleter completer;

    public SequenceStringCallbackM(
        ArrayList resultsParam,
        AsyncOps.ResultCompleter completerParam)
    {
        results = resultsParam;
        completer = completerParam;
    }

    public void prependAndComplete(String val) {
        // Index 0 insertion moves prior entries right, so [b, c] with "s" becomes ["s", b, c].
        results.add(0, val);
        completer.complete(results);
    }

    @Override
    public void onSuccess(Object val) {
        String strVal = (String) val;
        prependAndComplete(strVal);
    }

    @Override
    public void onFailure(Throwable t) {
        ArrayList resultList = CallbackUtils.failureList(t);
        completer.complete(resultList);
    }
}
