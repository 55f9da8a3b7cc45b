/*
 * Abstract ContentProvider base that adds only a per-thread Boolean slot; subclasses supply the
 * provider operations.
 */
package net.mivorio.dev459376.app646883;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionHolder = new ThreadLocal<>();

}
