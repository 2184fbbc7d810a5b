/*
 * Generates keys without database sequences. Each sequence name is a one-row table whose id column
 * holds the next free key. Keys are handed out from blocks reserved under an exclusive table lock,
 * with one cached KeyHolder per sequence name in the adapter.
 */
package com.ibm.tyto.jdbc.database;

import java.util.HashMap;
import java.util.Map;

public class DerbyAdapter extends AbstractDatabaseAdapter {

    protected boolean usesAutoKeys() {
        return false;
    }

    private final Map<String, KeyHolder> keyGen = new HashMap<String, KeyHolder>();
    protected Integer generatePrimaryKey(String sequence, String table) {
        KeyHolder generator = keyGen.get(sequence);
        if (generator == null) {
            generator = new KeyHolder(sequence);
            keyGen.put(sequence, generator);
        }
        return generator.next();
    }

    private class KeyHolder {
        private static final int BLOCK_SIZE = 500;

        private final String sequence;
        private int sentinal;
        private int next;

        KeyHolder(String seq) {
            this.sequence = seq;
            init();
        }

        /**
         * When next reaches sentinal, that value is still returned before a new block is reserved.
         * For example, a block starting at 1000 hands out keys 1000 through 1500, which is 501
         * keys.
         */
        public int next() {
            int out = this.next;
            if (this.next == this.sentinal) {
                init();
            } else {
                this.next++;
            }
            return out;
        }

        private void init() {
            this.next = reserveKeyBlock(this.sequence);
            this.sentinal = this.next + BLOCK_SIZE;
        }

        private int reserveKeyBlock(String sequence) {
            String lock = "LOCK TABLE " + sequence + " IN EXCLUSIVE MODE";
            getJdbcTemplate().execute(lock);
            String select = "SELECT id FROM " + sequence;
            int blockStart = getJdbcTemplate().queryForInt(select);
            // The +1 accounts for sentinal itself being issued. For a block start of 1000, the
            // stored id becomes 1501, so the next block starts right after key 1500.
            int nextBlockStart = blockStart + BLOCK_SIZE + 1;
            String update = "UPDATE " + sequence + " SET id = " + nextBlockStart;
            getJdbcTemplate().update(update);
            return blockStart;
        }
    }

}
