package app.futures;

import java.util.ArrayList;

/**
 * The callback shapes and value types that the callbacks in this package complete with.
 */
public final class CallbackUtils {

    private CallbackUtils() {
    }

    public interface VoidCallback {
        void onSuccess();

        void onFailure(Throwable t);
    }

    public interface ValueCallback {
        void onSuccess(Object val);

        void onFailure(Throwable t);
    }

    public static class ResultObject {
    }

    public static class ItemRecord {
    }

    public static class MessageRecord {
    }

    public static class FileEntry {
    }

    public static class TaskInfo {
    }

    /**
     * The failure's class name, its message and its cause, in that order; the cause is null where
     * there is none.
     */
    public static ArrayList failureList(Throwable t) {
        ArrayList resultList = new ArrayList();
        resultList.add(t.getClass().getName());
        resultList.add(t.getMessage());
        resultList.add(t.getCause());
        return resultList;
    }
}
