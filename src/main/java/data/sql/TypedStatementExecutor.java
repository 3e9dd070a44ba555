package data.sql;

import androidx.room.RoomDatabase;

import sqlite.SqliteStatement;

public abstract class TypedStatementExecutor<T> extends DatabaseHolder {

    public TypedStatementExecutor(RoomDatabase database) {
        super(database);
    }

    protected abstract void bindStatement(SqliteStatement statement, T value);

    /**
     * The statement is bound and run with one value per call.
     */
    public final void execute(T value) {
        SqliteStatement sqliteStatement = acquireStatement();
        try {
            bindStatement(sqliteStatement, value);
            sqliteStatement.execute();
        } finally {
            releaseStatement(sqliteStatement);
        }
    }
}
