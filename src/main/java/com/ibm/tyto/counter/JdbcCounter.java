/*
 * Keeps named counters in w_counter, scoped to a partition by putting the partition id in place of
 * {0} in the name. Each call increments the counter, or creates it at 1, and reads it back inside
 * one transaction.
 */
package com.ibm.tyto.counter;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A counter kept in the table w_counter, so that it survives a restart.
 */
public class JdbcCounter implements Counter {

    private final JdbcTemplate _jdbc;
    private final TransactionTemplate _tx;
    private final Integer _partitionId;

    public JdbcCounter(JdbcTemplate jdbc, PlatformTransactionManager transactionManager, Integer partitionId) {
        _jdbc = jdbc;
        _tx = new TransactionTemplate(transactionManager);
        _partitionId = partitionId;
    }

    public long getNextId(String name) {
        // For example, "ids{0}" with partition 3 becomes "ids3".
        final Object[] key = { name.replace("{0}", _partitionId.toString()) };
        return ((Number) _tx.execute(new TransactionCallback() {
            public Object doInTransaction(TransactionStatus status) {
                // The update runs first and the insert only when no row changed. The first call
                // for a name finds no row, inserts 1 and returns 1, and the next call updates the
                // row to 2.
                if (0 == _jdbc.update("UPDATE w_counter SET next_id = next_id + 1 WHERE counter_name = ?", key)) {
                    _jdbc.update("INSERT INTO w_counter (counter_name, next_id) VALUES (?, 1)", key);
                }
                // The value is read back in the same transaction, so the caller gets the number
                // this call set.
                return _jdbc.queryForInt("SELECT next_id FROM w_counter WHERE counter_name = ?", key);
            }
        })).longValue();
    }
}
