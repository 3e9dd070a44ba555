/*
 * Runs a Room shared statement once per call, letting a subclass bind a value of type T through
 * bindStatement before execution.
 */
package data.sql;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

public abstract class TypedStatementExecutor<T> extends SharedSQLiteStatement {

    public TypedStatementExecutor(RoomDatabase database) {
        super(database);
    }

    protected abstract void bindStatement(SupportSQLiteStatement statement, T value);

    public final void execute(T value) {
        SupportSQLiteStatement sqliteStatement = acquire();
        try {
            bindStatement(sqliteStatement, value);
            sqliteStatement.execute();
        } finally {
            // The release in finally returns the statement to SharedSQLiteStatement even when
            // binding or execution throws.
            release(sqliteStatement);
        }
    }
}
