/*
 * Checks the statement pool: statements are obtained by SQL and argument count, released back into
 * the static `PooledStatement.statementPool`, and later handed out again. The pool is a sorted
 * map, as `lastKey` shows. It is shared by every test, so it is emptied before each one.
 */
package data.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import androidx.sqlite.db.SupportSQLiteProgram;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class PooledStatementTest {
    @Before
    public void emptyPool() {
        // Released statements from an earlier test would otherwise be handed out here.
        PooledStatement.statementPool.clear();
    }

    @Test
    public void reusesTheSmallestLargeEnoughStatementAndReplaysOnlyArgCountBindings() {
        PooledStatement small = PooledStatement.obtain("q", 3);
        PooledStatement large = PooledStatement.obtain("q", 10);
        // This binding at index 5 stays on the statement after release, and the reuse below must
        // not replay it.
        large.bindString(5, "left over");
        small.release();
        large.release();

        // The pool holds sizes 3 and 10, so 3 is too small for 4 arguments and 10 is the smallest
        // that fits.
        PooledStatement statement = PooledStatement.obtain("UPDATE stops SET name = ?, lat = ?, lng = ? WHERE id = ?", 4);
        assertSame(large, statement);
        // The reused statement reports the requested count of 4, not its capacity of 10.
        assertEquals(4, statement.getArgCount());
        statement.bindLong(1, 42);
        statement.bindString(2, "Wisconsin Ave");
        statement.bindNull(3);
        statement.bindDouble(4, 1.5);

        List<String> calls = new ArrayList<>();
        // The proxy records each call as the method name plus its arguments, so the replay can be
        // compared as strings.
        SupportSQLiteProgram target = (SupportSQLiteProgram) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SupportSQLiteProgram.class},
                (proxy, method, args) -> {
                    calls.add(method.getName() + Arrays.toString(args));
                    return null;
                });
        statement.bindTo(target);
        // The index-5 binding is absent because only indexes 1 to 4 are replayed.
        assertEquals(Arrays.asList("bindLong[1, 42]", "bindString[2, Wisconsin Ave]", "bindNull[3]", "bindDouble[4, 1.5]"), calls);
    }

    @Test
    public void trimsThePoolToItsTenSmallestOnceItHoldsMoreThanFifteen() {
        List<PooledStatement> statements = new ArrayList<>();
        for (int i = 1; i <= 16; i++) {
            statements.add(PooledStatement.obtain("q", i));
        }
        for (PooledStatement statement : statements) {
            statement.release();
        }
        // Ten entries with a largest key of 10 can only be sizes 1 to 10, so the sizes 11 to 16
        // were dropped.
        assertEquals(10, PooledStatement.statementPool.size());
        assertEquals(Integer.valueOf(10), PooledStatement.statementPool.lastKey());
    }
}
