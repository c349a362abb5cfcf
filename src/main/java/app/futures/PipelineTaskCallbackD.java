/*
 * Completes the shared completer once a step produces a TaskInfo: on success it is cast and
 * prepended to the caller's results list, and on failure failureList's list is sent instead.
 */
package app.futures;

import java.util.ArrayList;

import async.AsyncOps;

public class PipelineTaskCallbackD implements CallbackUtils.ValueCallback {

    public final ArrayList results;
    public final AsyncOps.ResultCompleter completer;

    public PipelineTaskCallbackD(
        ArrayList resultsParam,
        AsyncOps.ResultCompleter completerParam)
    {
        results = resultsParam;
        completer = completerParam;
    }

    public void prependAndComplete(CallbackUtils.TaskInfo task) {
        // Index 0 insertion moves prior entries right, so [b, c] with task t becomes [t, b, c].
        results.add(0, task);
        completer.complete(results);
    }

    @Override
    public void onSuccess(Object val) {
        CallbackUtils.TaskInfo task = (CallbackUtils.TaskInfo) val;
        prependAndComplete(task);
    }

    @Override
    public void onFailure(Throwable t) {
        ArrayList resultList = CallbackUtils.failureList(t);
        completer.complete(resultList);
    }
}
