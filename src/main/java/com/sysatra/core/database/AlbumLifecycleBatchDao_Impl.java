/*
 * Stores and reads album lifecycle batch rows in the album_lifecycle_batches table through Room,
 * and exposes each operation as a suspending call that finishes through the Continuation it is
 * given. The two writes, upsert and dismissActiveBatches, each run inside an explicit database
 * transaction. The six reads each acquire a pooled query, bind their arguments, run it off the
 * caller through CoroutinesRoom with a cancellation signal, and map each cursor row into an
 * AlbumLifecycleBatchEntity by column name. A batch counts as active while both
 * dismissed_at_millis and acked_at_millis are NULL, and the dismiss update, getActiveBatches and
 * getActiveBatch all test that same pair. Once dismissActiveBatches stamps a row, it drops out of
 * the active queries and can be returned by latestDismissedBatchWithProfile. One RoomDatabase is
 * shared by the insertion adapter, the reusable update statement and every query.
 */
package com.sysatra.core.database;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class AlbumLifecycleBatchDao_Impl implements AlbumLifecycleBatchDao {
  // The single database every statement and query in this class runs against. The insertion
  // adapter and the shared update statement are bound to it in the constructor, so they cannot be
  // moved to another database later.
  private final RoomDatabase __db;

  // Holds the INSERT OR REPLACE statement and the binding of one entity's eleven fields, so upsert
  // only has to call insert inside its transaction.
  private final EntityInsertionAdapter<AlbumLifecycleBatchEntity> __insertionAdapterOfAlbumLifecycleBatchEntity;

  // A reusable UPDATE statement for dismissActiveBatches. Each call must acquire it, bind all
  // three arguments and release it when done, because the same compiled statement is handed out
  // again on the next call.
  private final SharedSQLiteStatement __preparedStmtOfDismissActiveBatches;

  // Only wires the adapter and the shared statement to the given database here. No SQL runs until
  // upsert or dismissActiveBatches is called.
  public AlbumLifecycleBatchDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAlbumLifecycleBatchEntity = new EntityInsertionAdapter<AlbumLifecycleBatchEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // If the new row conflicts with an existing row on a key or unique constraint, SQLite
        // deletes the old row and inserts this one, so every column takes the entity's value. For
        // example, upserting a batch again with dismissedAtMillis null writes NULL into
        // dismissed_at_millis, which makes the batch active again if acked_at_millis is also null.
        return "INSERT OR REPLACE INTO `album_lifecycle_batches` (`batch_id`,`album_id`,`kind_raw`,`photo_local_ids_json`,`photo_fingerprint_ids_json`,`created_at_millis`,`acked_at_millis`,`dismissed_at_millis`,`hidden_until_millis`,`contributor_user_id`,`inference_profile_raw`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AlbumLifecycleBatchEntity entity) {
        // Bind positions 1 to 11 follow the column list in createQuery one for one. Reordering
        // either the list or these calls would write values into the wrong columns. The first five
        // text fields are bound with no null check, so the entity must supply non-null strings for
        // them.
        statement.bindString(1, entity.getBatchId());
        statement.bindString(2, entity.getAlbumId());
        statement.bindString(3, entity.getKindRaw());
        statement.bindString(4, entity.getPhotoLocalIdsJson());
        statement.bindString(5, entity.getPhotoFingerprintIdsJson());
        // created_at_millis is read as a primitive long, so it always gets a number. Every ORDER
        // BY created_at_millis query sorts on this value.
        statement.bindLong(6, entity.getCreatedAtMillis());
        // Each nullable Long is checked before binding because bindLong takes a primitive. Passing
        // a null Long straight in would throw a NullPointerException on unboxing, so null is bound
        // as SQL NULL instead. NULL in acked or dismissed is what keeps a row active.
        if (entity.getAckedAtMillis() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getAckedAtMillis());
        }
        if (entity.getDismissedAtMillis() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getDismissedAtMillis());
        }
        // hidden_until_millis is stored as written here. None of the queries in this class filter
        // or sort on it, so a hidden batch still appears in the active lists.
        if (entity.getHiddenUntilMillis() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getHiddenUntilMillis());
        }
        // The two nullable text columns follow the same pattern. An explicit bindNull keeps NULL
        // distinct from an empty string, which matters because latestDismissedBatchWithProfile
        // matches inference_profile_raw with = and never matches a NULL profile.
        if (entity.getContributorUserId() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getContributorUserId());
        }
        if (entity.getInferenceProfileRaw() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getInferenceProfileRaw());
        }
      }
    };
    // The update text is fixed, so one compiled statement can be shared across calls. Only the
    // three bound values change between uses.
    this.__preparedStmtOfDismissActiveBatches = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Stamps every active batch for one album and kind with the given time in a single
        // statement. Rows already acked or already dismissed keep their earlier timestamps.
        // Example: album A and kind K have three rows, one active, one acked, and one dismissed at
        // 100. Calling with 500 sets only the active row's dismissed_at_millis to 500. If nothing
        // matches, no row changes and the call still succeeds.
        final String _query = "\n"
                + "        UPDATE album_lifecycle_batches\n"
                + "        SET dismissed_at_millis = ?\n"
                + "        WHERE album_id = ? AND kind_raw = ?\n"
                + "          AND dismissed_at_millis IS NULL AND acked_at_millis IS NULL\n"
                + "        ";
        return _query;
      }
    };
  }

  // Suspends until the row is written. The return value is Room's coroutine result, not the
  // inserted row id.
  @Override
  public Object upsert(final AlbumLifecycleBatchEntity batch,
      final Continuation<? super Unit> $completion) {
    // The true flag tells CoroutinesRoom the callable uses a transaction, so the work runs on the
    // database's transaction executor rather than on the calling thread.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // setTransactionSuccessful must run before endTransaction for the insert to commit. If
        // insert throws, that call is skipped and endTransaction in the finally block rolls the
        // insert back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfAlbumLifecycleBatchEntity.insert(batch);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object dismissActiveBatches(final String albumId, final String kindRaw,
      final long dismissedAtMillis, final Continuation<? super Unit> $completion) {
    // Like upsert, this runs on the transaction executor because the callable opens its own
    // transaction.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is bound before the transaction begins. Positions follow the placeholders
        // in the SQL: 1 is the dismissal time, 2 the album id and 3 the kind.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDismissActiveBatches.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, dismissedAtMillis);
        _argIndex = 2;
        _stmt.bindString(_argIndex, albumId);
        _argIndex = 3;
        _stmt.bindString(_argIndex, kindRaw);
        // The outer try exists only so the statement is released even if beginTransaction or the
        // update throws. A statement that is never released stays marked as in use for later
        // calls.
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of changed rows, but the count is ignored
            // here. Zero matches and many matches end the same way.
            _stmt.executeUpdateDelete();
            // Marking success before the inner finally lets endTransaction commit the update. An
            // exception skips this line, so the update is rolled back.
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDismissActiveBatches.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns active batches across all albums and kinds, newest created first. If none are active,
  // it returns an empty list, not null.
  @Override
  public Object getActiveBatches(
      final Continuation<? super List<AlbumLifecycleBatchEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM album_lifecycle_batches\n"
            + "        WHERE dismissed_at_millis IS NULL AND acked_at_millis IS NULL\n"
            + "        ORDER BY created_at_millis DESC\n"
            + "        ";
    // The query takes no bind arguments, so the pooled query is acquired with zero slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal is passed to CoroutinesRoom so that cancelling the calling coroutine can cancel
    // this read.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag means no transaction is required, so the read runs on the query executor.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AlbumLifecycleBatchEntity>>() {
      @Override
      @NonNull
      public List<AlbumLifecycleBatchEntity> call() throws Exception {
        // The cursor is not copied, and no extra signal is passed to the query itself.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before the loop. If a column is missing
          // from the result, getColumnIndexOrThrow throws and the finally block still closes the
          // cursor and releases the query.
          final int _cursorIndexOfBatchId = CursorUtil.getColumnIndexOrThrow(_cursor, "batch_id");
          final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
          final int _cursorIndexOfKindRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "kind_raw");
          final int _cursorIndexOfPhotoLocalIdsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_local_ids_json");
          final int _cursorIndexOfPhotoFingerprintIdsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_fingerprint_ids_json");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_millis");
          final int _cursorIndexOfAckedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "acked_at_millis");
          final int _cursorIndexOfDismissedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "dismissed_at_millis");
          final int _cursorIndexOfHiddenUntilMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden_until_millis");
          final int _cursorIndexOfContributorUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "contributor_user_id");
          final int _cursorIndexOfInferenceProfileRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "inference_profile_raw");
          // The list is presized to the row count. For example, four active rows give an ArrayList
          // with capacity 4 and no resizing.
          final List<AlbumLifecycleBatchEntity> _result = new ArrayList<AlbumLifecycleBatchEntity>(_cursor.getCount());
          // A fresh cursor sits before the first row, so moveToNext visits each row once. With no
          // rows the loop body never runs.
          while (_cursor.moveToNext()) {
            final AlbumLifecycleBatchEntity _item;
            final String _tmpBatchId;
            // The five text columns and created_at_millis are read without a NULL check, matching
            // the entity fields the insert binds without one.
            _tmpBatchId = _cursor.getString(_cursorIndexOfBatchId);
            final String _tmpAlbumId;
            _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
            final String _tmpKindRaw;
            _tmpKindRaw = _cursor.getString(_cursorIndexOfKindRaw);
            final String _tmpPhotoLocalIdsJson;
            _tmpPhotoLocalIdsJson = _cursor.getString(_cursorIndexOfPhotoLocalIdsJson);
            final String _tmpPhotoFingerprintIdsJson;
            _tmpPhotoFingerprintIdsJson = _cursor.getString(_cursorIndexOfPhotoFingerprintIdsJson);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final Long _tmpAckedAtMillis;
            // isNull is tested first because getLong returns 0 for a NULL column. Without the
            // test, a never-acked batch would come back with acked time 0 instead of null.
            if (_cursor.isNull(_cursorIndexOfAckedAtMillis)) {
              _tmpAckedAtMillis = null;
            } else {
              _tmpAckedAtMillis = _cursor.getLong(_cursorIndexOfAckedAtMillis);
            }
            final Long _tmpDismissedAtMillis;
            if (_cursor.isNull(_cursorIndexOfDismissedAtMillis)) {
              _tmpDismissedAtMillis = null;
            } else {
              _tmpDismissedAtMillis = _cursor.getLong(_cursorIndexOfDismissedAtMillis);
            }
            final Long _tmpHiddenUntilMillis;
            if (_cursor.isNull(_cursorIndexOfHiddenUntilMillis)) {
              _tmpHiddenUntilMillis = null;
            } else {
              _tmpHiddenUntilMillis = _cursor.getLong(_cursorIndexOfHiddenUntilMillis);
            }
            final String _tmpContributorUserId;
            // The two nullable text columns get the same isNull guard, so NULL becomes a Java
            // null.
            if (_cursor.isNull(_cursorIndexOfContributorUserId)) {
              _tmpContributorUserId = null;
            } else {
              _tmpContributorUserId = _cursor.getString(_cursorIndexOfContributorUserId);
            }
            final String _tmpInferenceProfileRaw;
            if (_cursor.isNull(_cursorIndexOfInferenceProfileRaw)) {
              _tmpInferenceProfileRaw = null;
            } else {
              _tmpInferenceProfileRaw = _cursor.getString(_cursorIndexOfInferenceProfileRaw);
            }
            // Constructor arguments follow the entity's field order. They must stay aligned with
            // the values read above.
            _item = new AlbumLifecycleBatchEntity(_tmpBatchId,_tmpAlbumId,_tmpKindRaw,_tmpPhotoLocalIdsJson,_tmpPhotoFingerprintIdsJson,_tmpCreatedAtMillis,_tmpAckedAtMillis,_tmpDismissedAtMillis,_tmpHiddenUntilMillis,_tmpContributorUserId,_tmpInferenceProfileRaw);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed and the pooled query released on every path. A released
          // RoomSQLiteQuery may be handed to another caller, so it must not be touched after this
          // point.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the newest active batch for one album and kind, or null when there is none.
  @Override
  public Object getActiveBatch(final String albumId, final String kindRaw,
      final Continuation<? super AlbumLifecycleBatchEntity> $completion) {
    // ORDER BY created_at_millis DESC with LIMIT 1 picks the latest row. Example: active rows
    // created at 100 and 200 for the same album and kind return the row created at 200. Any acked
    // or dismissed rows are skipped first.
    final String _sql = "\n"
            + "        SELECT * FROM album_lifecycle_batches\n"
            + "        WHERE album_id = ? AND kind_raw = ?\n"
            + "          AND dismissed_at_millis IS NULL AND acked_at_millis IS NULL\n"
            + "        ORDER BY created_at_millis DESC LIMIT 1\n"
            + "        ";
    // Two slots are reserved for the album id and kind bound just below. The count must match the
    // number of ? marks in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, albumId);
    _argIndex = 2;
    _statement.bindString(_argIndex, kindRaw);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The result type is nullable here, unlike the list queries, because a single-row lookup can
    // find nothing.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AlbumLifecycleBatchEntity>() {
      @Override
      @Nullable
      public AlbumLifecycleBatchEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfBatchId = CursorUtil.getColumnIndexOrThrow(_cursor, "batch_id");
          final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
          final int _cursorIndexOfKindRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "kind_raw");
          final int _cursorIndexOfPhotoLocalIdsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_local_ids_json");
          final int _cursorIndexOfPhotoFingerprintIdsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_fingerprint_ids_json");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_millis");
          final int _cursorIndexOfAckedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "acked_at_millis");
          final int _cursorIndexOfDismissedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "dismissed_at_millis");
          final int _cursorIndexOfHiddenUntilMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden_until_millis");
          final int _cursorIndexOfContributorUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "contributor_user_id");
          final int _cursorIndexOfInferenceProfileRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "inference_profile_raw");
          final AlbumLifecycleBatchEntity _result;
          // moveToFirst returns false on an empty result, which becomes the null result below.
          // Because of LIMIT 1, at most one row is ever read.
          if (_cursor.moveToFirst()) {
            final String _tmpBatchId;
            _tmpBatchId = _cursor.getString(_cursorIndexOfBatchId);
            final String _tmpAlbumId;
            _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
            final String _tmpKindRaw;
            _tmpKindRaw = _cursor.getString(_cursorIndexOfKindRaw);
            final String _tmpPhotoLocalIdsJson;
            _tmpPhotoLocalIdsJson = _cursor.getString(_cursorIndexOfPhotoLocalIdsJson);
            final String _tmpPhotoFingerprintIdsJson;
            _tmpPhotoFingerprintIdsJson = _cursor.getString(_cursorIndexOfPhotoFingerprintIdsJson);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            // The same NULL handling as in getActiveBatches applies. For a row this query returns,
            // acked and dismissed are always null because the WHERE clause requires it.
            final Long _tmpAckedAtMillis;
            if (_cursor.isNull(_cursorIndexOfAckedAtMillis)) {
              _tmpAckedAtMillis = null;
            } else {
              _tmpAckedAtMillis = _cursor.getLong(_cursorIndexOfAckedAtMillis);
            }
            final Long _tmpDismissedAtMillis;
            if (_cursor.isNull(_cursorIndexOfDismissedAtMillis)) {
              _tmpDismissedAtMillis = null;
            } else {
              _tmpDismissedAtMillis = _cursor.getLong(_cursorIndexOfDismissedAtMillis);
            }
            final Long _tmpHiddenUntilMillis;
            if (_cursor.isNull(_cursorIndexOfHiddenUntilMillis)) {
              _tmpHiddenUntilMillis = null;
            } else {
              _tmpHiddenUntilMillis = _cursor.getLong(_cursorIndexOfHiddenUntilMillis);
            }
            final String _tmpContributorUserId;
            if (_cursor.isNull(_cursorIndexOfContributorUserId)) {
              _tmpContributorUserId = null;
            } else {
              _tmpContributorUserId = _cursor.getString(_cursorIndexOfContributorUserId);
            }
            final String _tmpInferenceProfileRaw;
            if (_cursor.isNull(_cursorIndexOfInferenceProfileRaw)) {
              _tmpInferenceProfileRaw = null;
            } else {
              _tmpInferenceProfileRaw = _cursor.getString(_cursorIndexOfInferenceProfileRaw);
            }
            // The row is built with the same argument order as in the list queries.
            _result = new AlbumLifecycleBatchEntity(_tmpBatchId,_tmpAlbumId,_tmpKindRaw,_tmpPhotoLocalIdsJson,_tmpPhotoFingerprintIdsJson,_tmpCreatedAtMillis,_tmpAckedAtMillis,_tmpDismissedAtMillis,_tmpHiddenUntilMillis,_tmpContributorUserId,_tmpInferenceProfileRaw);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed and the query released on both the found and not-found paths.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Finds the most recently dismissed batch for an album, kind and inference profile, or returns
  // null.
  @Override
  public Object latestDismissedBatchWithProfile(final String albumId, final String kindRaw,
      final String profileRaw,
      final Continuation<? super AlbumLifecycleBatchEntity> $completion) {
    // Rows are ranked by dismissal time, not creation time. acked_at_millis is not checked, so a
    // row that was both acked and dismissed can be returned. Rows with a NULL
    // inference_profile_raw never match, because = against NULL is not true. Example: dismissals
    // at 300 and 700 with the same profile return the row dismissed at 700.
    final String _sql = "\n"
            + "        SELECT * FROM album_lifecycle_batches\n"
            + "        WHERE album_id = ? AND kind_raw = ?\n"
            + "          AND inference_profile_raw = ? AND dismissed_at_millis IS NOT NULL\n"
            + "        ORDER BY dismissed_at_millis DESC LIMIT 1\n"
            + "        ";
    // Three slots are reserved, bound in placeholder order: album id, kind, then profile.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, albumId);
    _argIndex = 2;
    _statement.bindString(_argIndex, kindRaw);
    _argIndex = 3;
    _statement.bindString(_argIndex, profileRaw);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // This is a read without a transaction, cancellable through the signal created above.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AlbumLifecycleBatchEntity>() {
      @Override
      @Nullable
      public AlbumLifecycleBatchEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfBatchId = CursorUtil.getColumnIndexOrThrow(_cursor, "batch_id");
          final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
          final int _cursorIndexOfKindRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "kind_raw");
          final int _cursorIndexOfPhotoLocalIdsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_local_ids_json");
          final int _cursorIndexOfPhotoFingerprintIdsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_fingerprint_ids_json");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_millis");
          final int _cursorIndexOfAckedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "acked_at_millis");
          final int _cursorIndexOfDismissedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "dismissed_at_millis");
          final int _cursorIndexOfHiddenUntilMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden_until_millis");
          final int _cursorIndexOfContributorUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "contributor_user_id");
          final int _cursorIndexOfInferenceProfileRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "inference_profile_raw");
          final AlbumLifecycleBatchEntity _result;
          // At most one row comes back because of LIMIT 1. An empty result falls through to null.
          if (_cursor.moveToFirst()) {
            final String _tmpBatchId;
            _tmpBatchId = _cursor.getString(_cursorIndexOfBatchId);
            final String _tmpAlbumId;
            _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
            final String _tmpKindRaw;
            _tmpKindRaw = _cursor.getString(_cursorIndexOfKindRaw);
            final String _tmpPhotoLocalIdsJson;
            _tmpPhotoLocalIdsJson = _cursor.getString(_cursorIndexOfPhotoLocalIdsJson);
            final String _tmpPhotoFingerprintIdsJson;
            _tmpPhotoFingerprintIdsJson = _cursor.getString(_cursorIndexOfPhotoFingerprintIdsJson);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final Long _tmpAckedAtMillis;
            if (_cursor.isNull(_cursorIndexOfAckedAtMillis)) {
              _tmpAckedAtMillis = null;
            } else {
              _tmpAckedAtMillis = _cursor.getLong(_cursorIndexOfAckedAtMillis);
            }
            // For a returned row, dismissed_at_millis is never NULL given the WHERE clause, but it
            // still goes through the shared isNull pattern.
            final Long _tmpDismissedAtMillis;
            if (_cursor.isNull(_cursorIndexOfDismissedAtMillis)) {
              _tmpDismissedAtMillis = null;
            } else {
              _tmpDismissedAtMillis = _cursor.getLong(_cursorIndexOfDismissedAtMillis);
            }
            final Long _tmpHiddenUntilMillis;
            if (_cursor.isNull(_cursorIndexOfHiddenUntilMillis)) {
              _tmpHiddenUntilMillis = null;
            } else {
              _tmpHiddenUntilMillis = _cursor.getLong(_cursorIndexOfHiddenUntilMillis);
            }
            final String _tmpContributorUserId;
            if (_cursor.isNull(_cursorIndexOfContributorUserId)) {
              _tmpContributorUserId = null;
            } else {
              _tmpContributorUserId = _cursor.getString(_cursorIndexOfContributorUserId);
            }
            final String _tmpInferenceProfileRaw;
            if (_cursor.isNull(_cursorIndexOfInferenceProfileRaw)) {
              _tmpInferenceProfileRaw = null;
            } else {
              _tmpInferenceProfileRaw = _cursor.getString(_cursorIndexOfInferenceProfileRaw);
            }
            // The entity is built from the single row. Its dismissedAtMillis carries the time the
            // row was ranked by.
            _result = new AlbumLifecycleBatchEntity(_tmpBatchId,_tmpAlbumId,_tmpKindRaw,_tmpPhotoLocalIdsJson,_tmpPhotoFingerprintIdsJson,_tmpCreatedAtMillis,_tmpAckedAtMillis,_tmpDismissedAtMillis,_tmpHiddenUntilMillis,_tmpContributorUserId,_tmpInferenceProfileRaw);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Cleanup is the same as in the other reads. The cursor is closed before the query is
          // returned to the pool.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Lists every batch for one album and kind, whether active, acked or dismissed, newest created
  // first.
  @Override
  public Object getBatchesForAlbum(final String albumId, final String kindRaw,
      final Continuation<? super List<AlbumLifecycleBatchEntity>> $completion) {
    // Unlike getActiveBatches, this WHERE clause has no state filter. Callers must check
    // ackedAtMillis and dismissedAtMillis themselves to tell active rows from closed ones.
    final String _sql = "\n"
            + "        SELECT * FROM album_lifecycle_batches\n"
            + "        WHERE album_id = ? AND kind_raw = ?\n"
            + "        ORDER BY created_at_millis DESC\n"
            + "        ";
    // Two bind slots are used, for album id and kind.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, albumId);
    _argIndex = 2;
    _statement.bindString(_argIndex, kindRaw);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AlbumLifecycleBatchEntity>>() {
      @Override
      @NonNull
      public List<AlbumLifecycleBatchEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfBatchId = CursorUtil.getColumnIndexOrThrow(_cursor, "batch_id");
          final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
          final int _cursorIndexOfKindRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "kind_raw");
          final int _cursorIndexOfPhotoLocalIdsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_local_ids_json");
          final int _cursorIndexOfPhotoFingerprintIdsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_fingerprint_ids_json");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_millis");
          final int _cursorIndexOfAckedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "acked_at_millis");
          final int _cursorIndexOfDismissedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "dismissed_at_millis");
          final int _cursorIndexOfHiddenUntilMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden_until_millis");
          final int _cursorIndexOfContributorUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "contributor_user_id");
          final int _cursorIndexOfInferenceProfileRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "inference_profile_raw");
          // The list is presized from the row count and is empty, not null, when the album has no
          // batches of this kind.
          final List<AlbumLifecycleBatchEntity> _result = new ArrayList<AlbumLifecycleBatchEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AlbumLifecycleBatchEntity _item;
            final String _tmpBatchId;
            _tmpBatchId = _cursor.getString(_cursorIndexOfBatchId);
            final String _tmpAlbumId;
            _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
            final String _tmpKindRaw;
            _tmpKindRaw = _cursor.getString(_cursorIndexOfKindRaw);
            final String _tmpPhotoLocalIdsJson;
            _tmpPhotoLocalIdsJson = _cursor.getString(_cursorIndexOfPhotoLocalIdsJson);
            final String _tmpPhotoFingerprintIdsJson;
            _tmpPhotoFingerprintIdsJson = _cursor.getString(_cursorIndexOfPhotoFingerprintIdsJson);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final Long _tmpAckedAtMillis;
            // Acked and dismissed can each be null or set here, so the isNull guards carry real
            // information for this query.
            if (_cursor.isNull(_cursorIndexOfAckedAtMillis)) {
              _tmpAckedAtMillis = null;
            } else {
              _tmpAckedAtMillis = _cursor.getLong(_cursorIndexOfAckedAtMillis);
            }
            final Long _tmpDismissedAtMillis;
            if (_cursor.isNull(_cursorIndexOfDismissedAtMillis)) {
              _tmpDismissedAtMillis = null;
            } else {
              _tmpDismissedAtMillis = _cursor.getLong(_cursorIndexOfDismissedAtMillis);
            }
            final Long _tmpHiddenUntilMillis;
            if (_cursor.isNull(_cursorIndexOfHiddenUntilMillis)) {
              _tmpHiddenUntilMillis = null;
            } else {
              _tmpHiddenUntilMillis = _cursor.getLong(_cursorIndexOfHiddenUntilMillis);
            }
            final String _tmpContributorUserId;
            if (_cursor.isNull(_cursorIndexOfContributorUserId)) {
              _tmpContributorUserId = null;
            } else {
              _tmpContributorUserId = _cursor.getString(_cursorIndexOfContributorUserId);
            }
            final String _tmpInferenceProfileRaw;
            if (_cursor.isNull(_cursorIndexOfInferenceProfileRaw)) {
              _tmpInferenceProfileRaw = null;
            } else {
              _tmpInferenceProfileRaw = _cursor.getString(_cursorIndexOfInferenceProfileRaw);
            }
            // Each row becomes one entity, added in cursor order, so the newest created batch
            // comes first in the list.
            _item = new AlbumLifecycleBatchEntity(_tmpBatchId,_tmpAlbumId,_tmpKindRaw,_tmpPhotoLocalIdsJson,_tmpPhotoFingerprintIdsJson,_tmpCreatedAtMillis,_tmpAckedAtMillis,_tmpDismissedAtMillis,_tmpHiddenUntilMillis,_tmpContributorUserId,_tmpInferenceProfileRaw);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed and the query released even if mapping a row throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Lists every batch of one kind across all albums and states, newest created first.
  @Override
  public Object getBatchesByKind(final String kindRaw,
      final Continuation<? super List<AlbumLifecycleBatchEntity>> $completion) {
    final String _sql = "\n"
            + "        SELECT * FROM album_lifecycle_batches\n"
            + "        WHERE kind_raw = ?\n"
            + "        ORDER BY created_at_millis DESC\n"
            + "        ";
    // A single slot is used for the kind.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, kindRaw);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AlbumLifecycleBatchEntity>>() {
      @Override
      @NonNull
      public List<AlbumLifecycleBatchEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfBatchId = CursorUtil.getColumnIndexOrThrow(_cursor, "batch_id");
          final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
          final int _cursorIndexOfKindRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "kind_raw");
          final int _cursorIndexOfPhotoLocalIdsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_local_ids_json");
          final int _cursorIndexOfPhotoFingerprintIdsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_fingerprint_ids_json");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_millis");
          final int _cursorIndexOfAckedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "acked_at_millis");
          final int _cursorIndexOfDismissedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "dismissed_at_millis");
          final int _cursorIndexOfHiddenUntilMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden_until_millis");
          final int _cursorIndexOfContributorUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "contributor_user_id");
          final int _cursorIndexOfInferenceProfileRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "inference_profile_raw");
          // An empty result gives an empty list.
          final List<AlbumLifecycleBatchEntity> _result = new ArrayList<AlbumLifecycleBatchEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AlbumLifecycleBatchEntity _item;
            final String _tmpBatchId;
            _tmpBatchId = _cursor.getString(_cursorIndexOfBatchId);
            final String _tmpAlbumId;
            _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
            final String _tmpKindRaw;
            _tmpKindRaw = _cursor.getString(_cursorIndexOfKindRaw);
            final String _tmpPhotoLocalIdsJson;
            _tmpPhotoLocalIdsJson = _cursor.getString(_cursorIndexOfPhotoLocalIdsJson);
            final String _tmpPhotoFingerprintIdsJson;
            _tmpPhotoFingerprintIdsJson = _cursor.getString(_cursorIndexOfPhotoFingerprintIdsJson);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final Long _tmpAckedAtMillis;
            // The same NULL-to-null mapping is used as in the other list queries.
            if (_cursor.isNull(_cursorIndexOfAckedAtMillis)) {
              _tmpAckedAtMillis = null;
            } else {
              _tmpAckedAtMillis = _cursor.getLong(_cursorIndexOfAckedAtMillis);
            }
            final Long _tmpDismissedAtMillis;
            if (_cursor.isNull(_cursorIndexOfDismissedAtMillis)) {
              _tmpDismissedAtMillis = null;
            } else {
              _tmpDismissedAtMillis = _cursor.getLong(_cursorIndexOfDismissedAtMillis);
            }
            final Long _tmpHiddenUntilMillis;
            if (_cursor.isNull(_cursorIndexOfHiddenUntilMillis)) {
              _tmpHiddenUntilMillis = null;
            } else {
              _tmpHiddenUntilMillis = _cursor.getLong(_cursorIndexOfHiddenUntilMillis);
            }
            final String _tmpContributorUserId;
            if (_cursor.isNull(_cursorIndexOfContributorUserId)) {
              _tmpContributorUserId = null;
            } else {
              _tmpContributorUserId = _cursor.getString(_cursorIndexOfContributorUserId);
            }
            final String _tmpInferenceProfileRaw;
            if (_cursor.isNull(_cursorIndexOfInferenceProfileRaw)) {
              _tmpInferenceProfileRaw = null;
            } else {
              _tmpInferenceProfileRaw = _cursor.getString(_cursorIndexOfInferenceProfileRaw);
            }
            // The entity is built in the same field order as everywhere else in this class.
            _item = new AlbumLifecycleBatchEntity(_tmpBatchId,_tmpAlbumId,_tmpKindRaw,_tmpPhotoLocalIdsJson,_tmpPhotoFingerprintIdsJson,_tmpCreatedAtMillis,_tmpAckedAtMillis,_tmpDismissedAtMillis,_tmpHiddenUntilMillis,_tmpContributorUserId,_tmpInferenceProfileRaw);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The same close-then-release cleanup applies as in the other reads.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up one batch by id and returns null if no row has that id.
  @Override
  public Object getBatch(final String batchId,
      final Continuation<? super AlbumLifecycleBatchEntity> $completion) {
    // LIMIT 1 caps the read at one row even if several rows shared a batch_id.
    final String _sql = "\n"
            + "        SELECT * FROM album_lifecycle_batches\n"
            + "        WHERE batch_id = ?\n"
            + "        LIMIT 1\n"
            + "        ";
    // One slot is used for the batch id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, batchId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AlbumLifecycleBatchEntity>() {
      @Override
      @Nullable
      public AlbumLifecycleBatchEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfBatchId = CursorUtil.getColumnIndexOrThrow(_cursor, "batch_id");
          final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "album_id");
          final int _cursorIndexOfKindRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "kind_raw");
          final int _cursorIndexOfPhotoLocalIdsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_local_ids_json");
          final int _cursorIndexOfPhotoFingerprintIdsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_fingerprint_ids_json");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_millis");
          final int _cursorIndexOfAckedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "acked_at_millis");
          final int _cursorIndexOfDismissedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "dismissed_at_millis");
          final int _cursorIndexOfHiddenUntilMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "hidden_until_millis");
          final int _cursorIndexOfContributorUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "contributor_user_id");
          final int _cursorIndexOfInferenceProfileRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "inference_profile_raw");
          final AlbumLifecycleBatchEntity _result;
          // A missing id leaves the cursor empty, so moveToFirst is false and the result is null.
          if (_cursor.moveToFirst()) {
            final String _tmpBatchId;
            _tmpBatchId = _cursor.getString(_cursorIndexOfBatchId);
            final String _tmpAlbumId;
            _tmpAlbumId = _cursor.getString(_cursorIndexOfAlbumId);
            final String _tmpKindRaw;
            _tmpKindRaw = _cursor.getString(_cursorIndexOfKindRaw);
            final String _tmpPhotoLocalIdsJson;
            _tmpPhotoLocalIdsJson = _cursor.getString(_cursorIndexOfPhotoLocalIdsJson);
            final String _tmpPhotoFingerprintIdsJson;
            _tmpPhotoFingerprintIdsJson = _cursor.getString(_cursorIndexOfPhotoFingerprintIdsJson);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final Long _tmpAckedAtMillis;
            // All state columns are mapped as stored, so the caller can see whether the batch is
            // active, acked or dismissed.
            if (_cursor.isNull(_cursorIndexOfAckedAtMillis)) {
              _tmpAckedAtMillis = null;
            } else {
              _tmpAckedAtMillis = _cursor.getLong(_cursorIndexOfAckedAtMillis);
            }
            final Long _tmpDismissedAtMillis;
            if (_cursor.isNull(_cursorIndexOfDismissedAtMillis)) {
              _tmpDismissedAtMillis = null;
            } else {
              _tmpDismissedAtMillis = _cursor.getLong(_cursorIndexOfDismissedAtMillis);
            }
            final Long _tmpHiddenUntilMillis;
            if (_cursor.isNull(_cursorIndexOfHiddenUntilMillis)) {
              _tmpHiddenUntilMillis = null;
            } else {
              _tmpHiddenUntilMillis = _cursor.getLong(_cursorIndexOfHiddenUntilMillis);
            }
            final String _tmpContributorUserId;
            if (_cursor.isNull(_cursorIndexOfContributorUserId)) {
              _tmpContributorUserId = null;
            } else {
              _tmpContributorUserId = _cursor.getString(_cursorIndexOfContributorUserId);
            }
            final String _tmpInferenceProfileRaw;
            if (_cursor.isNull(_cursorIndexOfInferenceProfileRaw)) {
              _tmpInferenceProfileRaw = null;
            } else {
              _tmpInferenceProfileRaw = _cursor.getString(_cursorIndexOfInferenceProfileRaw);
            }
            // The entity is built from the matching row.
            _result = new AlbumLifecycleBatchEntity(_tmpBatchId,_tmpAlbumId,_tmpKindRaw,_tmpPhotoLocalIdsJson,_tmpPhotoFingerprintIdsJson,_tmpCreatedAtMillis,_tmpAckedAtMillis,_tmpDismissedAtMillis,_tmpHiddenUntilMillis,_tmpContributorUserId,_tmpInferenceProfileRaw);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Cleanup runs on both the found and missing paths.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column maps to a String or a long, so no type converters
  // are needed to read or write these rows.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
