/*
 * Records SQL and its bound arguments in parallel arrays so they can be replayed onto a real
 * SQLite program, and keeps released instances in a static pool keyed by capacity. obtain takes
 * the smallest pooled instance with at least argCount slots, or creates one, and then sets its SQL
 * and argument count. Bind calls store a type code and a value at a 1-based index, and bindTo
 * replays indices 1 through argCount. release puts the instance back into the pool and trims it;
 * every pool access is synchronized on statementPool.
 */
package data.sql;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class PooledStatement implements SupportSQLiteQuery, SupportSQLiteProgram {
    /**
     * One type code per slot: 1 null, 2 long, 3 double, 4 string, 5 blob. A new array holds 0
     * until a slot is bound.
     */
    private final int[] bindTypes;
    final byte[][] blobs;
    final double[] doubles;
    final long[] longs;
    private volatile String sql;
    final String[] strings;
    /**
     * Keyed by capacity, so the pool holds at most one statement of each capacity.
     */
    static final TreeMap<Integer, PooledStatement> statementPool = new TreeMap<>();
    /**
     * Fixed for the instance's lifetime; argCount may be lower when a larger statement is reused.
     */
    final int capacity;
    int argCount;

    @Override // androidx.sqlite.db.SupportSQLiteProgram
    public void close() {
    }

    private PooledStatement(int capacity) {
        this.capacity = capacity;
        // One extra slot because bind indices start at 1 and index 0 is never used. For example,
        // capacity 3 gives arrays of length 4 with indices 1 to 3 usable.
        int slots = capacity + 1;
        this.bindTypes = new int[slots];
        this.longs = new long[slots];
        this.doubles = new double[slots];
        this.strings = new String[slots];
        this.blobs = new byte[slots][];
    }

    @Override // androidx.sqlite.db.SupportSQLiteQuery
    public String getSql() {
        return this.sql;
    }

    @Override
    public int getArgCount() {
        return this.argCount;
    }

    @Override // androidx.sqlite.db.SupportSQLiteQuery
    public void bindTo(SupportSQLiteProgram sqliteProgram) {
        // Only indices up to argCount are replayed, so leftover slots from an earlier, larger use
        // are ignored. A type code outside 1 to 5, such as an unbound 0, binds nothing.
        for (int i = 1; i <= this.argCount; i++) {
            int type = this.bindTypes[i];
            if (type != 1) {
                if (type != 2) {
                    if (type != 3) {
                        if (type != 4) {
                            if (type == 5) {
                                sqliteProgram.bindBlob(i, this.blobs[i]);
                            }
                        } else {
                            sqliteProgram.bindString(i, this.strings[i]);
                        }
                    } else {
                        sqliteProgram.bindDouble(i, this.doubles[i]);
                    }
                } else {
                    sqliteProgram.bindLong(i, this.longs[i]);
                }
            } else {
                sqliteProgram.bindNull(i);
            }
        }
    }

    @Override // androidx.sqlite.db.SupportSQLiteProgram
    public void bindNull(int i) {
        this.bindTypes[i] = 1;
    }

    @Override // androidx.sqlite.db.SupportSQLiteProgram
    public void bindLong(int i, long value) {
        this.bindTypes[i] = 2;
        this.longs[i] = value;
    }

    @Override // androidx.sqlite.db.SupportSQLiteProgram
    public void bindDouble(int i, double value) {
        this.bindTypes[i] = 3;
        this.doubles[i] = value;
    }

    @Override // androidx.sqlite.db.SupportSQLiteProgram
    public void bindString(int i, String value) {
        this.bindTypes[i] = 4;
        this.strings[i] = value;
    }

    @Override // androidx.sqlite.db.SupportSQLiteProgram
    public void bindBlob(int i, byte[] value) {
        this.bindTypes[i] = 5;
        this.blobs[i] = value;
    }

    // Every slot goes back to null, as an unset binding is.
    @Override
    public void clearBindings() {
        // longs and doubles keep their old values, but type 1 makes bindTo skip them and bind
        // null.
        Arrays.fill(this.bindTypes, 1);
        Arrays.fill(this.strings, null);
        Arrays.fill(this.blobs, null);
    }

    // Reuses the smallest pooled statement with enough capacity, or creates a new one.
    public static PooledStatement obtain(String sql, int argCount) {
        PooledStatement pooledStatement;
        synchronized (statementPool) {
            // Picks the smallest key not below argCount. For example, with pooled capacities 4 and
            // 10, a request for 5 gets 10.
            Map.Entry<Integer, PooledStatement> ceilingEntry = statementPool.ceilingEntry(argCount);
            if (ceilingEntry != null) {
                statementPool.remove(ceilingEntry.getKey());
                pooledStatement = ceilingEntry.getValue();
                // Reuse keeps the earlier type codes and values until they are bound again or
                // clearBindings runs.
                pooledStatement.init(sql, argCount);
            } else {
                // A new statement's capacity is exactly argCount.
                pooledStatement = new PooledStatement(argCount);
                pooledStatement.init(sql, argCount);
            }
        }
        return pooledStatement;
    }

    void init(String sql, int argCount) {
        this.sql = sql;
        this.argCount = argCount;
    }

    public void release() {
        synchronized (statementPool) {
            // put replaces any statement already pooled under the same capacity, so that one drops
            // out of the pool.
            statementPool.put(this.capacity, this);
            trimPool();
        }
    }

    // Once more than 15 statements are pooled, drops the largest ones until 10 remain.
    private static void trimPool() {
        if (statementPool.size() > 15) {
            Iterator<Integer> it = statementPool.descendingKeySet().iterator();
            // The number of largest-capacity entries to remove. For example, 16 pooled statements
            // give 6 removals, leaving 10.
            int size = statementPool.size() - 10;
            while (true) {
                // The count is taken before the decrement, so the loop removes exactly size
                // entries, walking down from the largest key.
                int i = size - 1;
                if (size > 0) {
                    it.next();
                    it.remove();
                    size = i;
                } else {
                    return;
                }
            }
        }
    }
}
