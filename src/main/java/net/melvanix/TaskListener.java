/*
 * Callback the tasks call on the UI thread, naming the task that finished.
 */
package net.melvanix;

public interface TaskListener {
    void onTaskFinished(String task);
}
