/*
 * Ranks adds 0, removes 1 and every other operation 2. Because Collections.sort and List.sort are
 * stable, operations of one kind keep their order.
 */
package com.galvofen.framework.model.changes;

import java.util.Comparator;

/**
 * Orders operations adds first, then removes, then modifies.
 */
public final class SortByOperationType implements Comparator<ChangeOperation> {

    public static final SortByOperationType INSTANCE = new SortByOperationType();

    private SortByOperationType() {
    }

    public int compare(ChangeOperation a, ChangeOperation b) {
        // Ranks lie between 0 and 2, so the subtraction cannot overflow; a remove against an add
        // gives 1, placing the remove after.
        return rank(a) - rank(b);
    }

    private static int rank(ChangeOperation op) {
        if (op instanceof AddChange) {
            return 0;
        }
        // Anything that is neither an add nor a remove, ModifyChange included, ranks last.
        return (op instanceof RemoveChange) ? 1 : 2;
    }
}
