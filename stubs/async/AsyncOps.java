/*
 * Stand-in for the host library's async operations: only the completer that the callbacks in
 * app.futures hand their result list to. The caller that creates a callback supplies it.
 */
package async;

public final class AsyncOps {

    private AsyncOps() {
    }

    public interface ResultCompleter {
        void complete(Object result);
    }
}
