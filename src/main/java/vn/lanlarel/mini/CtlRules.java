/*
 * A single predicate decides whether a task stops, given the current kind; any task kind other
 * than the two handled, including null, gives false.
 */
package vn.lanlarel.mini;

public final class CtlRules {

    private CtlRules() {
    }

    /**
     * "skip" chặn khi hai giá trị trùng nhau và không rỗng; "pause" luôn chặn.
     */
    public static boolean stops(String taskKind, String taskValue, String currentKind) {
        if ("skip".equals(taskKind)) {
            // taskValue must not be null; a null currentKind just gives false.
            return !taskValue.isEmpty() && taskValue.equals(currentKind);
        }
        return "pause".equals(taskKind);
    }
}
