/*
 * Room data-access implementation for the album_description_batches table, where each row stores
 * one JSON pack for an album along with a generation id, a creation time and a batch index. upsert
 * and deleteByAlbumId run as suspend calls, each inside its own transaction. getByAlbumId and
 * countByGenerationId read outside a transaction and carry a cancellation signal. The insertion
 * adapter and the delete statement are built once in the constructor against the shared
 * RoomDatabase and are reused by every call.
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

public final class AlbumDescriptionBatchDao_Impl implements AlbumDescriptionBatchDao {
  private final RoomDatabase __db;

  /**
   * Binds an entity's five fields to the INSERT below and executes it. It is used only by upsert.
   */
  private final EntityInsertionAdapter<AlbumDescriptionBatchEntity> __insertionAdapterOfAlbumDescriptionBatchEntity;

  /**
   * Reusable DELETE statement. Every acquire must be paired with a release so that later calls can
   * reuse the compiled statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByAlbumId;

  public AlbumDescriptionBatchDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAlbumDescriptionBatchEntity = new EntityInsertionAdapter<AlbumDescriptionBatchEntity>(__db) {
      @Override
      protected String createQuery() {
        // INSERT OR REPLACE makes upsert overwrite an existing row whenever the new row clashes
        // with the table's primary key or a unique constraint, instead of failing.
        return "INSERT OR REPLACE INTO `album_description_batches` (`generation_id`,`album_id`,`created_at_millis`,`batch_index`,`pack_json`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final AlbumDescriptionBatchEntity entity) {
        // Bind positions 1 to 5 follow the column list in the INSERT above, so adding a column
        // means changing both together. batchIndex, an int, is widened to long for bindLong.
        statement.bindString(1, entity.getGenerationId());
        statement.bindString(2, entity.getAlbumId());
        statement.bindLong(3, entity.getCreatedAtMillis());
        statement.bindLong(4, entity.getBatchIndex());
        statement.bindString(5, entity.getPackJson());
      }
    };
    this.__preparedStmtOfDeleteByAlbumId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM album_description_batches WHERE album_id = ?";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final AlbumDescriptionBatchEntity entity,
      final Continuation<? super Unit> $completion) {
    // The true flag routes this work through Room's transaction path. The explicit begin,
    // mark-successful and end calls below make the insert commit or roll back as a unit.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfAlbumDescriptionBatchEntity.insert(entity);
          // This line is reached only if insert did not throw. Without it, endTransaction rolls
          // the insert back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteByAlbumId(final String albumId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByAlbumId.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, albumId);
        try {
          __db.beginTransaction();
          try {
            // The count of removed rows is discarded. An album with no batches deletes nothing,
            // and the transaction still commits.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // The outer finally returns the shared statement even when the delete or the transaction
          // throws.
          __preparedStmtOfDeleteByAlbumId.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getByAlbumId(final String albumId,
      final Continuation<? super List<AlbumDescriptionBatchEntity>> $completion) {
    // Rows are ordered by batch_index ascending. For example, batches stored in the order 2, 0, 1
    // come back as 0, 1, 2. The newlines and spaces are layout only.
    final String _sql = "\n"
            + "        SELECT * FROM album_description_batches\n"
            + "        WHERE album_id = ?\n"
            + "        ORDER BY batch_index ASC\n"
            + "        ";
    // Pooled query with one bind argument. It is released in the finally block inside call, after
    // the cursor has been read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, albumId);
    // Lets Room stop the running query when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AlbumDescriptionBatchEntity>>() {
      @Override
      public List<AlbumDescriptionBatchEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up by name once, before the loop. Each lookup throws if the
          // result lacks that column.
          final int _cursorIndexOfGenerationId = CursorUtil.getColumnIndexOrThrow(_cursor, "generation_id");
          final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_millis");
          final int _cursorIndexOfBatchIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "batch_index");
          final int _cursorIndexOfPackJson = CursorUtil.getColumnIndexOrThrow(_cursor, "pack_json");
          // The list is sized to the row count. An album with no rows yields an empty list, not
          // null.
          final List<AlbumDescriptionBatchEntity> _result = new ArrayList<AlbumDescriptionBatchEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AlbumDescriptionBatchEntity _item;
            final String _tmpGenerationId;
            _tmpGenerationId = _cursor.getString(_cursorIndexOfGenerationId);
            final String _tmpAlbumId;
            _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final int _tmpBatchIndex;
            _tmpBatchIndex = _cursor.getInt(_cursorIndexOfBatchIndex);
            final String _tmpPackJson;
            _tmpPackJson = _cursor.getString(_cursorIndexOfPackJson);
            _item = new AlbumDescriptionBatchEntity(_tmpGenerationId,_tmpAlbumId,_tmpCreatedAtMillis,_tmpBatchIndex,_tmpPackJson);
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

  @Override
  public Object countByGenerationId(final String generationId,
      final Continuation<? super Integer> $completion) {
    final String _sql = "\n"
            + "        SELECT COUNT(*) FROM album_description_batches\n"
            + "        WHERE generation_id = ?\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, generationId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) yields a single row, so the else branch returning 0 is only a fallback for an
          // empty cursor. For example, three stored batches sharing one generation id give 3.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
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
   * No type converters are needed, because every column maps directly to a String, long or int.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
