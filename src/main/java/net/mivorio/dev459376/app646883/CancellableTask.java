/*
 * Matches the signature of AsyncTask.cancel, so an AsyncTask subclass such as Loader implements it
 * with no extra code.
 */
package net.mivorio.dev459376.app646883;

/**
 * A running metadata lookup that its screen may cancel (AsyncTask.cancel).
 */
public interface CancellableTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
