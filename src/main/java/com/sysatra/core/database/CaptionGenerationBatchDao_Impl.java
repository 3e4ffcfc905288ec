/*
 * Room data-access implementation for caption_generation_batches. Each row holds one JSON pack for
 * a session, along with a generation id, a creation time, a batch index and a raw generated-at
 * platform string. upsert and deleteBySessionId each commit inside their own transaction.
 * getBySessionId reads outside a transaction and returns a session's batches in batch order. One
 * insertion adapter and one shared delete statement, both built in the constructor, serve every
 * call.
 */
package com.sysatra.core.database;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class CaptionGenerationBatchDao_Impl implements CaptionGenerationBatchDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CaptionGenerationBatchEntity> __insertionAdapterOfCaptionGenerationBatchEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBySessionId;

  public CaptionGenerationBatchDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCaptionGenerationBatchEntity = new EntityInsertionAdapter<CaptionGenerationBatchEntity>(__db) {
      @Override
      protected String createQuery() {
        // A row that clashes with an existing key or unique constraint is replaced rather than
        // rejected, which is what lets upsert rewrite a batch.
        return "INSERT OR REPLACE INTO `caption_generation_batches` (`generation_id`,`session_id`,`created_at_millis`,`batch_index`,`generated_at_platform_raw`,`pack_json`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final CaptionGenerationBatchEntity entity) {
        // The six bind positions must match the six columns listed in the INSERT, in the same
        // order. generatedAtPlatformRaw is stored as a plain string at position 5.
        statement.bindString(1, entity.getGenerationId());
        statement.bindString(2, entity.getSessionId());
        statement.bindLong(3, entity.getCreatedAtMillis());
        statement.bindLong(4, entity.getBatchIndex());
        statement.bindString(5, entity.getGeneratedAtPlatformRaw());
        statement.bindString(6, entity.getPackJson());
      }
    };
    this.__preparedStmtOfDeleteBySessionId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM caption_generation_batches WHERE session_id = ?";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final CaptionGenerationBatchEntity entity,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The insert is committed only if setTransactionSuccessful is reached. An exception skips
        // it, and endTransaction then rolls the insert back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfCaptionGenerationBatchEntity.insert(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteBySessionId(final String sessionId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The shared statement is acquired and bound before the transaction starts. Every acquire
        // is matched by the release in the outer finally.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBySessionId.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, sessionId);
        try {
          __db.beginTransaction();
          try {
            // Removes every batch of the session at once. An unknown session id removes nothing,
            // and the transaction still commits.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteBySessionId.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getBySessionId(final String sessionId,
      final Continuation<? super List<CaptionGenerationBatchEntity>> $completion) {
    // Batches are returned in ascending batch_index order, so callers can rebuild a session's
    // packs in sequence.
    final String _sql = "\n"
            + "        SELECT * FROM caption_generation_batches\n"
            + "        WHERE session_id = ?\n"
            + "        ORDER BY batch_index ASC\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, sessionId);
    // Room uses this signal to abort the query if the awaiting coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CaptionGenerationBatchEntity>>() {
      @Override
      public List<CaptionGenerationBatchEntity> call() throws Exception {
        // The cursor is read directly, without first being copied into memory. The finally block
        // closes it and returns the pooled query.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indexes are resolved by column name once per query, and each lookup throws if a column
          // is missing from the result.
          final int _cursorIndexOfGenerationId = CursorUtil.getColumnIndexOrThrow(_cursor, "generation_id");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_millis");
          final int _cursorIndexOfBatchIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "batch_index");
          final int _cursorIndexOfGeneratedAtPlatformRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "generated_at_platform_raw");
          final int _cursorIndexOfPackJson = CursorUtil.getColumnIndexOrThrow(_cursor, "pack_json");
          // A session with no stored batches produces an empty list.
          final List<CaptionGenerationBatchEntity> _result = new ArrayList<CaptionGenerationBatchEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CaptionGenerationBatchEntity _item;
            final String _tmpGenerationId;
            _tmpGenerationId = _cursor.getString(_cursorIndexOfGenerationId);
            final String _tmpSessionId;
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final int _tmpBatchIndex;
            _tmpBatchIndex = _cursor.getInt(_cursorIndexOfBatchIndex);
            final String _tmpGeneratedAtPlatformRaw;
            _tmpGeneratedAtPlatformRaw = _cursor.getString(_cursorIndexOfGeneratedAtPlatformRaw);
            final String _tmpPackJson;
            _tmpPackJson = _cursor.getString(_cursorIndexOfPackJson);
            _item = new CaptionGenerationBatchEntity(_tmpGenerationId,_tmpSessionId,_tmpCreatedAtMillis,_tmpBatchIndex,_tmpGeneratedAtPlatformRaw,_tmpPackJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Every column is a String, long or int, so no type converters are required.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
