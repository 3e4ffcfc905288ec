/*
 * Stores and reads caption publish session rows in the SQLite table caption_publish_sessions
 * through Room, for the CaptionPublishSessionDao interface. Writes go through two objects built
 * once in the constructor and kept for the life of the instance: an insert-or-replace adapter that
 * binds all 21 columns by position, and a shared delete-by-id statement. Reads run SELECT queries
 * and turn each cursor row back into a CaptionPublishSessionEntity through its 21-argument
 * constructor. Every public method takes a Kotlin Continuation and hands a Callable to
 * CoroutinesRoom.execute, so callers see suspend functions. A row counts as delivered purely by
 * whether deliver_batch_id_raw is non-null, which splits the table into two lists with different
 * sort keys.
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

/**
 * Room implementation of CaptionPublishSessionDao over one RoomDatabase. Its only state is three
 * final fields set in the constructor and shared by every call, so one instance can serve all
 * calls on that database.
 */
@SuppressWarnings("unchecked")
public final class CaptionPublishSessionDao_Impl implements CaptionPublishSessionDao {
  /**
   * Database every operation runs against. It opens and ends the write transactions, runs the read
   * queries, and is passed to CoroutinesRoom.execute so Room can choose the executor for the work.
   */
  private final RoomDatabase __db;

  /**
   * Built once and reused by every upsert call. Because its SQL is INSERT OR REPLACE, a
   * conflicting row is removed and the new row written in full on any uniqueness conflict, such as
   * a primary key on id. Columns are not merged: a null field in the new entity overwrites a
   * stored value.
   */
  private final EntityInsertionAdapter<CaptionPublishSessionEntity> __insertionAdapterOfCaptionPublishSessionEntity;

  /**
   * One reusable DELETE statement. Callers must acquire it before binding and release it after
   * use, as deleteById does, so the compiled statement can be handed to the next call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  /**
   * Only builds the insert adapter and the delete statement. No SQL runs here; each query's text
   * is fetched and compiled later, when the statement is first used.
   */
  public CaptionPublishSessionDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCaptionPublishSessionEntity = new EntityInsertionAdapter<CaptionPublishSessionEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Column order here fixes the bind positions used below, from 1 for id to 21 for
        // advanced_grouping_json. Adding or reordering a column means changing this list, the
        // placeholder count, the bind calls, and the cursor mapping and constructor call in all
        // three read methods.
        return "INSERT OR REPLACE INTO `caption_publish_sessions` (`id`,`created_at_millis`,`delivered_at_millis`,`platform_raw`,`final_caption_text`,`ordered_refs_raw`,`persona_id_raw`,`deliver_batch_id_raw`,`generation_batch_count`,`preview_channel_raw`,`collapsed_groups_json`,`draft_pool_pinned_refs_raw`,`use_weather_in_copy`,`weather_snapshot_id_raw`,`use_multi_place`,`place_label`,`user_place_id_raw`,`inferred_place_labels_json`,`facts_json`,`credits_paid`,`advanced_grouping_json`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Copies one entity into the insert statement by position. Nullable fields are checked and
      // bound with bindNull, because bindString and bindLong take only real values and a null
      // String or Long cannot be passed to them. Booleans are stored as integers.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CaptionPublishSessionEntity entity) {
        // id at position 1 and ordered_refs_raw at position 6 are bound with no null check, so the
        // entity must give non-null strings for both. Position 2, created_at_millis, is a
        // primitive long and always has a value.
        statement.bindString(1, entity.getId());
        statement.bindLong(2, entity.getCreatedAtMillis());
        // getDeliveredAtMillis returns a boxed Long. It is null-checked before bindLong because
        // unboxing a null Long to long would throw a NullPointerException.
        if (entity.getDeliveredAtMillis() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getDeliveredAtMillis());
        }
        if (entity.getPlatformRaw() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPlatformRaw());
        }
        if (entity.getFinalCaptionText() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getFinalCaptionText());
        }
        // ordered_refs_raw is one of the few string columns written without a null branch,
        // matching the unconditional getString used when reading it back.
        statement.bindString(6, entity.getOrderedRefsRaw());
        if (entity.getPersonaIdRaw() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPersonaIdRaw());
        }
        if (entity.getDeliverBatchIdRaw() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getDeliverBatchIdRaw());
        }
        // generation_batch_count is a primitive int, widened to long for bindLong, so it is always
        // written and can never be NULL from this path.
        statement.bindLong(9, entity.getGenerationBatchCount());
        if (entity.getPreviewChannelRaw() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getPreviewChannelRaw());
        }
        if (entity.getCollapsedGroupsJson() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getCollapsedGroupsJson());
        }
        if (entity.getDraftPoolPinnedRefsRaw() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getDraftPoolPinnedRefsRaw());
        }
        // The boolean is encoded as 1 for true and 0 for false. The read methods decode any
        // non-zero value as true, so a stored 1 comes back as true.
        final int _tmp = entity.getUseWeatherInCopy() ? 1 : 0;
        statement.bindLong(13, _tmp);
        if (entity.getWeatherSnapshotIdRaw() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getWeatherSnapshotIdRaw());
        }
        // Uses the same 1/0 boolean encoding as use_weather_in_copy, in position 15.
        final int _tmp_1 = entity.getUseMultiPlace() ? 1 : 0;
        statement.bindLong(15, _tmp_1);
        if (entity.getPlaceLabel() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getPlaceLabel());
        }
        if (entity.getUserPlaceIdRaw() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getUserPlaceIdRaw());
        }
        if (entity.getInferredPlaceLabelsJson() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getInferredPlaceLabelsJson());
        }
        if (entity.getFactsJson() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getFactsJson());
        }
        // credits_paid is a primitive int, widened to long. A value of 5 is stored as the integer
        // 5, with no null case.
        statement.bindLong(20, entity.getCreditsPaid());
        if (entity.getAdvancedGroupingJson() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getAdvancedGroupingJson());
        }
      }
    };
    // Supplies only the DELETE text. The shared statement compiles it when first acquired and then
    // keeps it for reuse by later deleteById calls.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM caption_publish_sessions WHERE id = ?";
        return _query;
      }
    };
  }

  /**
   * Inserts or fully replaces one session row inside a write transaction. It returns Object
   * because it implements a Kotlin suspend function, so the value is either the result or the
   * coroutine-suspended marker. The true argument tells CoroutinesRoom.execute the block is a
   * transaction.
   */
  @Override
  public Object upsert(final CaptionPublishSessionEntity entity,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The transaction brackets the insert. setTransactionSuccessful is reached only if insert
        // returns normally, and endTransaction in finally then commits. If insert throws, the
        // transaction is rolled back and the exception reaches the awaiting coroutine.
        __db.beginTransaction();
        try {
          __insertionAdapterOfCaptionPublishSessionEntity.insert(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Deletes the row whose id matches. An unknown id deletes zero rows and is not treated as an
   * error; the affected-row count is discarded and the method completes with Unit.
   */
  @Override
  public Object deleteById(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired and bound before the transaction opens. The outer finally
        // releases it even if beginTransaction or the delete throws, so the shared statement is
        // always handed back.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        // The id is bound to the single placeholder, position 1, of the DELETE's WHERE clause.
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of rows removed. That count is ignored, so
            // callers cannot tell a real delete from a missing id.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            // endTransaction commits only when setTransactionSuccessful ran first; otherwise the
            // delete is rolled back.
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteById.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Looks up one session by id and yields the entity, or null when no row matches. The query
   * object is acquired and bound here, outside the Callable, and is released inside it after the
   * cursor closes, so each call builds its own query.
   */
  @Override
  public Object getById(final String id,
      final Continuation<? super CaptionPublishSessionEntity> $completion) {
    final String _sql = "SELECT * FROM caption_publish_sessions WHERE id = ? LIMIT 1";
    // acquire takes the SQL and the count of bind arguments, here 1 for the id. The returned query
    // is released in the finally below once it has been used.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // The cancellation signal lets CoroutinesRoom.execute react when the calling coroutine is
    // cancelled while this read is in progress.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false marks this as a plain read, not a transaction, so it runs as a query rather than on
    // the write-transaction path used by upsert and deleteById.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<CaptionPublishSessionEntity>() {
      @Override
      @Nullable
      public CaptionPublishSessionEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query, before any row is read, so the
          // mapping does not depend on the column order SELECT * returns. getColumnIndexOrThrow
          // throws if a named column is missing, so schema drift fails here rather than reading
          // the wrong column.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_millis");
          final int _cursorIndexOfDeliveredAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "delivered_at_millis");
          final int _cursorIndexOfPlatformRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "platform_raw");
          final int _cursorIndexOfFinalCaptionText = CursorUtil.getColumnIndexOrThrow(_cursor, "final_caption_text");
          final int _cursorIndexOfOrderedRefsRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "ordered_refs_raw");
          final int _cursorIndexOfPersonaIdRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "persona_id_raw");
          final int _cursorIndexOfDeliverBatchIdRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "deliver_batch_id_raw");
          final int _cursorIndexOfGenerationBatchCount = CursorUtil.getColumnIndexOrThrow(_cursor, "generation_batch_count");
          final int _cursorIndexOfPreviewChannelRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_channel_raw");
          final int _cursorIndexOfCollapsedGroupsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "collapsed_groups_json");
          final int _cursorIndexOfDraftPoolPinnedRefsRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "draft_pool_pinned_refs_raw");
          final int _cursorIndexOfUseWeatherInCopy = CursorUtil.getColumnIndexOrThrow(_cursor, "use_weather_in_copy");
          final int _cursorIndexOfWeatherSnapshotIdRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "weather_snapshot_id_raw");
          final int _cursorIndexOfUseMultiPlace = CursorUtil.getColumnIndexOrThrow(_cursor, "use_multi_place");
          final int _cursorIndexOfPlaceLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "place_label");
          final int _cursorIndexOfUserPlaceIdRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "user_place_id_raw");
          final int _cursorIndexOfInferredPlaceLabelsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "inferred_place_labels_json");
          final int _cursorIndexOfFactsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "facts_json");
          final int _cursorIndexOfCreditsPaid = CursorUtil.getColumnIndexOrThrow(_cursor, "credits_paid");
          final int _cursorIndexOfAdvancedGroupingJson = CursorUtil.getColumnIndexOrThrow(_cursor, "advanced_grouping_json");
          final CaptionPublishSessionEntity _result;
          // moveToFirst returns false on an empty result, which produces the null result. LIMIT 1
          // means at most one row is ever read.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            // id and created_at_millis are read with no isNull check, matching the unconditional
            // binds in the insert adapter.
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final Long _tmpDeliveredAtMillis;
            // isNull is checked first so a stored NULL comes back as a null Long instead of a
            // number. This keeps "not delivered yet" apart from a real timestamp of 0.
            if (_cursor.isNull(_cursorIndexOfDeliveredAtMillis)) {
              _tmpDeliveredAtMillis = null;
            } else {
              _tmpDeliveredAtMillis = _cursor.getLong(_cursorIndexOfDeliveredAtMillis);
            }
            final String _tmpPlatformRaw;
            if (_cursor.isNull(_cursorIndexOfPlatformRaw)) {
              _tmpPlatformRaw = null;
            } else {
              _tmpPlatformRaw = _cursor.getString(_cursorIndexOfPlatformRaw);
            }
            final String _tmpFinalCaptionText;
            if (_cursor.isNull(_cursorIndexOfFinalCaptionText)) {
              _tmpFinalCaptionText = null;
            } else {
              _tmpFinalCaptionText = _cursor.getString(_cursorIndexOfFinalCaptionText);
            }
            final String _tmpOrderedRefsRaw;
            // ordered_refs_raw is read with getString and no null branch, as it is always bound
            // from a non-null value on insert.
            _tmpOrderedRefsRaw = _cursor.getString(_cursorIndexOfOrderedRefsRaw);
            final String _tmpPersonaIdRaw;
            if (_cursor.isNull(_cursorIndexOfPersonaIdRaw)) {
              _tmpPersonaIdRaw = null;
            } else {
              _tmpPersonaIdRaw = _cursor.getString(_cursorIndexOfPersonaIdRaw);
            }
            final String _tmpDeliverBatchIdRaw;
            if (_cursor.isNull(_cursorIndexOfDeliverBatchIdRaw)) {
              _tmpDeliverBatchIdRaw = null;
            } else {
              _tmpDeliverBatchIdRaw = _cursor.getString(_cursorIndexOfDeliverBatchIdRaw);
            }
            final int _tmpGenerationBatchCount;
            // generation_batch_count is read as a primitive int, with no null branch.
            _tmpGenerationBatchCount = _cursor.getInt(_cursorIndexOfGenerationBatchCount);
            final String _tmpPreviewChannelRaw;
            if (_cursor.isNull(_cursorIndexOfPreviewChannelRaw)) {
              _tmpPreviewChannelRaw = null;
            } else {
              _tmpPreviewChannelRaw = _cursor.getString(_cursorIndexOfPreviewChannelRaw);
            }
            final String _tmpCollapsedGroupsJson;
            if (_cursor.isNull(_cursorIndexOfCollapsedGroupsJson)) {
              _tmpCollapsedGroupsJson = null;
            } else {
              _tmpCollapsedGroupsJson = _cursor.getString(_cursorIndexOfCollapsedGroupsJson);
            }
            final String _tmpDraftPoolPinnedRefsRaw;
            if (_cursor.isNull(_cursorIndexOfDraftPoolPinnedRefsRaw)) {
              _tmpDraftPoolPinnedRefsRaw = null;
            } else {
              _tmpDraftPoolPinnedRefsRaw = _cursor.getString(_cursorIndexOfDraftPoolPinnedRefsRaw);
            }
            final boolean _tmpUseWeatherInCopy;
            final int _tmp;
            // Decodes the stored integer: 0 gives false, and 1 or any other non-zero value gives
            // true.
            _tmp = _cursor.getInt(_cursorIndexOfUseWeatherInCopy);
            _tmpUseWeatherInCopy = _tmp != 0;
            final String _tmpWeatherSnapshotIdRaw;
            if (_cursor.isNull(_cursorIndexOfWeatherSnapshotIdRaw)) {
              _tmpWeatherSnapshotIdRaw = null;
            } else {
              _tmpWeatherSnapshotIdRaw = _cursor.getString(_cursorIndexOfWeatherSnapshotIdRaw);
            }
            final boolean _tmpUseMultiPlace;
            final int _tmp_1;
            // Uses the same non-zero-is-true decoding for use_multi_place.
            _tmp_1 = _cursor.getInt(_cursorIndexOfUseMultiPlace);
            _tmpUseMultiPlace = _tmp_1 != 0;
            final String _tmpPlaceLabel;
            if (_cursor.isNull(_cursorIndexOfPlaceLabel)) {
              _tmpPlaceLabel = null;
            } else {
              _tmpPlaceLabel = _cursor.getString(_cursorIndexOfPlaceLabel);
            }
            final String _tmpUserPlaceIdRaw;
            if (_cursor.isNull(_cursorIndexOfUserPlaceIdRaw)) {
              _tmpUserPlaceIdRaw = null;
            } else {
              _tmpUserPlaceIdRaw = _cursor.getString(_cursorIndexOfUserPlaceIdRaw);
            }
            final String _tmpInferredPlaceLabelsJson;
            if (_cursor.isNull(_cursorIndexOfInferredPlaceLabelsJson)) {
              _tmpInferredPlaceLabelsJson = null;
            } else {
              _tmpInferredPlaceLabelsJson = _cursor.getString(_cursorIndexOfInferredPlaceLabelsJson);
            }
            final String _tmpFactsJson;
            if (_cursor.isNull(_cursorIndexOfFactsJson)) {
              _tmpFactsJson = null;
            } else {
              _tmpFactsJson = _cursor.getString(_cursorIndexOfFactsJson);
            }
            final int _tmpCreditsPaid;
            // credits_paid is read as a primitive int, mirroring the unconditional bindLong on
            // write.
            _tmpCreditsPaid = _cursor.getInt(_cursorIndexOfCreditsPaid);
            final String _tmpAdvancedGroupingJson;
            if (_cursor.isNull(_cursorIndexOfAdvancedGroupingJson)) {
              _tmpAdvancedGroupingJson = null;
            } else {
              _tmpAdvancedGroupingJson = _cursor.getString(_cursorIndexOfAdvancedGroupingJson);
            }
            // Arguments are positional and must follow the entity constructor's parameter order
            // exactly. Swapping two same-typed String arguments would compile and still put the
            // values in the wrong fields.
            _result = new CaptionPublishSessionEntity(_tmpId,_tmpCreatedAtMillis,_tmpDeliveredAtMillis,_tmpPlatformRaw,_tmpFinalCaptionText,_tmpOrderedRefsRaw,_tmpPersonaIdRaw,_tmpDeliverBatchIdRaw,_tmpGenerationBatchCount,_tmpPreviewChannelRaw,_tmpCollapsedGroupsJson,_tmpDraftPoolPinnedRefsRaw,_tmpUseWeatherInCopy,_tmpWeatherSnapshotIdRaw,_tmpUseMultiPlace,_tmpPlaceLabel,_tmpUserPlaceIdRaw,_tmpInferredPlaceLabelsJson,_tmpFactsJson,_tmpCreditsPaid,_tmpAdvancedGroupingJson);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Both cleanups run whether mapping succeeds or throws: the cursor is closed and the
          // query is returned to Room's pool. After release the query must not be reused, which is
          // why each call acquires a new one.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns every session whose deliver_batch_id_raw is set, newest delivered_at_millis first. A
   * row with a batch id but a NULL delivered_at_millis is still included, and because SQLite sorts
   * NULL below every number, such rows come last in this descending order.
   */
  @Override
  public Object getDeliveredSessions(
      final Continuation<? super List<CaptionPublishSessionEntity>> $completion) {
    // The newlines and indentation around the SQL are plain whitespace to SQLite and do not change
    // the query.
    final String _sql = "\n"
            + "        SELECT * FROM caption_publish_sessions\n"
            + "        WHERE deliver_batch_id_raw IS NOT NULL\n"
            + "        ORDER BY delivered_at_millis DESC\n"
            + "        ";
    // No bind arguments, so the query is acquired with a count of 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Runs as a cancellable read, not a transaction, exactly like getById.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CaptionPublishSessionEntity>>() {
      @Override
      @NonNull
      public List<CaptionPublishSessionEntity> call() throws Exception {
        // Reads run through DBUtil.query against the same database, then the cursor is mapped row
        // by row below.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved by name once, so the loop below reuses them for every
          // row instead of looking them up per row.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_millis");
          final int _cursorIndexOfDeliveredAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "delivered_at_millis");
          final int _cursorIndexOfPlatformRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "platform_raw");
          final int _cursorIndexOfFinalCaptionText = CursorUtil.getColumnIndexOrThrow(_cursor, "final_caption_text");
          final int _cursorIndexOfOrderedRefsRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "ordered_refs_raw");
          final int _cursorIndexOfPersonaIdRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "persona_id_raw");
          final int _cursorIndexOfDeliverBatchIdRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "deliver_batch_id_raw");
          final int _cursorIndexOfGenerationBatchCount = CursorUtil.getColumnIndexOrThrow(_cursor, "generation_batch_count");
          final int _cursorIndexOfPreviewChannelRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_channel_raw");
          final int _cursorIndexOfCollapsedGroupsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "collapsed_groups_json");
          final int _cursorIndexOfDraftPoolPinnedRefsRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "draft_pool_pinned_refs_raw");
          final int _cursorIndexOfUseWeatherInCopy = CursorUtil.getColumnIndexOrThrow(_cursor, "use_weather_in_copy");
          final int _cursorIndexOfWeatherSnapshotIdRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "weather_snapshot_id_raw");
          final int _cursorIndexOfUseMultiPlace = CursorUtil.getColumnIndexOrThrow(_cursor, "use_multi_place");
          final int _cursorIndexOfPlaceLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "place_label");
          final int _cursorIndexOfUserPlaceIdRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "user_place_id_raw");
          final int _cursorIndexOfInferredPlaceLabelsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "inferred_place_labels_json");
          final int _cursorIndexOfFactsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "facts_json");
          final int _cursorIndexOfCreditsPaid = CursorUtil.getColumnIndexOrThrow(_cursor, "credits_paid");
          final int _cursorIndexOfAdvancedGroupingJson = CursorUtil.getColumnIndexOrThrow(_cursor, "advanced_grouping_json");
          // The list is presized to the cursor's row count. An empty result gives an empty list,
          // never null.
          final List<CaptionPublishSessionEntity> _result = new ArrayList<CaptionPublishSessionEntity>(_cursor.getCount());
          // A new cursor starts before the first row, so moveToNext visits every row in the ORDER
          // BY order. The list keeps that order: deliveries at 3000 and 1000 come out as 3000 then
          // 1000.
          while (_cursor.moveToNext()) {
            final CaptionPublishSessionEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final Long _tmpDeliveredAtMillis;
            // As in getById, NULL is kept distinct from 0 for delivered_at_millis.
            if (_cursor.isNull(_cursorIndexOfDeliveredAtMillis)) {
              _tmpDeliveredAtMillis = null;
            } else {
              _tmpDeliveredAtMillis = _cursor.getLong(_cursorIndexOfDeliveredAtMillis);
            }
            final String _tmpPlatformRaw;
            if (_cursor.isNull(_cursorIndexOfPlatformRaw)) {
              _tmpPlatformRaw = null;
            } else {
              _tmpPlatformRaw = _cursor.getString(_cursorIndexOfPlatformRaw);
            }
            final String _tmpFinalCaptionText;
            if (_cursor.isNull(_cursorIndexOfFinalCaptionText)) {
              _tmpFinalCaptionText = null;
            } else {
              _tmpFinalCaptionText = _cursor.getString(_cursorIndexOfFinalCaptionText);
            }
            final String _tmpOrderedRefsRaw;
            _tmpOrderedRefsRaw = _cursor.getString(_cursorIndexOfOrderedRefsRaw);
            final String _tmpPersonaIdRaw;
            if (_cursor.isNull(_cursorIndexOfPersonaIdRaw)) {
              _tmpPersonaIdRaw = null;
            } else {
              _tmpPersonaIdRaw = _cursor.getString(_cursorIndexOfPersonaIdRaw);
            }
            final String _tmpDeliverBatchIdRaw;
            if (_cursor.isNull(_cursorIndexOfDeliverBatchIdRaw)) {
              _tmpDeliverBatchIdRaw = null;
            } else {
              _tmpDeliverBatchIdRaw = _cursor.getString(_cursorIndexOfDeliverBatchIdRaw);
            }
            final int _tmpGenerationBatchCount;
            _tmpGenerationBatchCount = _cursor.getInt(_cursorIndexOfGenerationBatchCount);
            final String _tmpPreviewChannelRaw;
            if (_cursor.isNull(_cursorIndexOfPreviewChannelRaw)) {
              _tmpPreviewChannelRaw = null;
            } else {
              _tmpPreviewChannelRaw = _cursor.getString(_cursorIndexOfPreviewChannelRaw);
            }
            final String _tmpCollapsedGroupsJson;
            if (_cursor.isNull(_cursorIndexOfCollapsedGroupsJson)) {
              _tmpCollapsedGroupsJson = null;
            } else {
              _tmpCollapsedGroupsJson = _cursor.getString(_cursorIndexOfCollapsedGroupsJson);
            }
            final String _tmpDraftPoolPinnedRefsRaw;
            if (_cursor.isNull(_cursorIndexOfDraftPoolPinnedRefsRaw)) {
              _tmpDraftPoolPinnedRefsRaw = null;
            } else {
              _tmpDraftPoolPinnedRefsRaw = _cursor.getString(_cursorIndexOfDraftPoolPinnedRefsRaw);
            }
            final boolean _tmpUseWeatherInCopy;
            final int _tmp;
            // Same non-zero-is-true boolean decoding as in getById.
            _tmp = _cursor.getInt(_cursorIndexOfUseWeatherInCopy);
            _tmpUseWeatherInCopy = _tmp != 0;
            final String _tmpWeatherSnapshotIdRaw;
            if (_cursor.isNull(_cursorIndexOfWeatherSnapshotIdRaw)) {
              _tmpWeatherSnapshotIdRaw = null;
            } else {
              _tmpWeatherSnapshotIdRaw = _cursor.getString(_cursorIndexOfWeatherSnapshotIdRaw);
            }
            final boolean _tmpUseMultiPlace;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfUseMultiPlace);
            _tmpUseMultiPlace = _tmp_1 != 0;
            final String _tmpPlaceLabel;
            if (_cursor.isNull(_cursorIndexOfPlaceLabel)) {
              _tmpPlaceLabel = null;
            } else {
              _tmpPlaceLabel = _cursor.getString(_cursorIndexOfPlaceLabel);
            }
            final String _tmpUserPlaceIdRaw;
            if (_cursor.isNull(_cursorIndexOfUserPlaceIdRaw)) {
              _tmpUserPlaceIdRaw = null;
            } else {
              _tmpUserPlaceIdRaw = _cursor.getString(_cursorIndexOfUserPlaceIdRaw);
            }
            final String _tmpInferredPlaceLabelsJson;
            if (_cursor.isNull(_cursorIndexOfInferredPlaceLabelsJson)) {
              _tmpInferredPlaceLabelsJson = null;
            } else {
              _tmpInferredPlaceLabelsJson = _cursor.getString(_cursorIndexOfInferredPlaceLabelsJson);
            }
            final String _tmpFactsJson;
            if (_cursor.isNull(_cursorIndexOfFactsJson)) {
              _tmpFactsJson = null;
            } else {
              _tmpFactsJson = _cursor.getString(_cursorIndexOfFactsJson);
            }
            final int _tmpCreditsPaid;
            _tmpCreditsPaid = _cursor.getInt(_cursorIndexOfCreditsPaid);
            final String _tmpAdvancedGroupingJson;
            if (_cursor.isNull(_cursorIndexOfAdvancedGroupingJson)) {
              _tmpAdvancedGroupingJson = null;
            } else {
              _tmpAdvancedGroupingJson = _cursor.getString(_cursorIndexOfAdvancedGroupingJson);
            }
            // Built with the same positional constructor call as getById, so a change to the
            // entity's parameters must be made in all three read methods.
            _item = new CaptionPublishSessionEntity(_tmpId,_tmpCreatedAtMillis,_tmpDeliveredAtMillis,_tmpPlatformRaw,_tmpFinalCaptionText,_tmpOrderedRefsRaw,_tmpPersonaIdRaw,_tmpDeliverBatchIdRaw,_tmpGenerationBatchCount,_tmpPreviewChannelRaw,_tmpCollapsedGroupsJson,_tmpDraftPoolPinnedRefsRaw,_tmpUseWeatherInCopy,_tmpWeatherSnapshotIdRaw,_tmpUseMultiPlace,_tmpPlaceLabel,_tmpUserPlaceIdRaw,_tmpInferredPlaceLabelsJson,_tmpFactsJson,_tmpCreditsPaid,_tmpAdvancedGroupingJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closes the cursor and releases the query even if mapping a row throws partway through
          // the list.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns every session whose deliver_batch_id_raw is NULL, newest created_at_millis first. Rows
   * created at 2000 and 1000 come out in that order. A row with a delivered_at_millis but no batch
   * id still lands here, since only the batch id decides which list a row is in.
   */
  @Override
  public Object getUndeliveredSessions(
      final Continuation<? super List<CaptionPublishSessionEntity>> $completion) {
    // The WHERE clause is the exact complement of getDeliveredSessions, so each row appears in
    // exactly one of the two lists.
    final String _sql = "\n"
            + "        SELECT * FROM caption_publish_sessions\n"
            + "        WHERE deliver_batch_id_raw IS NULL\n"
            + "        ORDER BY created_at_millis DESC\n"
            + "        ";
    // No bind arguments, so the query is acquired with a count of 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // A cancellable, non-transactional read, the same as the other two queries.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CaptionPublishSessionEntity>>() {
      @Override
      @NonNull
      public List<CaptionPublishSessionEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_millis");
          final int _cursorIndexOfDeliveredAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "delivered_at_millis");
          final int _cursorIndexOfPlatformRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "platform_raw");
          final int _cursorIndexOfFinalCaptionText = CursorUtil.getColumnIndexOrThrow(_cursor, "final_caption_text");
          final int _cursorIndexOfOrderedRefsRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "ordered_refs_raw");
          final int _cursorIndexOfPersonaIdRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "persona_id_raw");
          final int _cursorIndexOfDeliverBatchIdRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "deliver_batch_id_raw");
          final int _cursorIndexOfGenerationBatchCount = CursorUtil.getColumnIndexOrThrow(_cursor, "generation_batch_count");
          final int _cursorIndexOfPreviewChannelRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "preview_channel_raw");
          final int _cursorIndexOfCollapsedGroupsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "collapsed_groups_json");
          final int _cursorIndexOfDraftPoolPinnedRefsRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "draft_pool_pinned_refs_raw");
          final int _cursorIndexOfUseWeatherInCopy = CursorUtil.getColumnIndexOrThrow(_cursor, "use_weather_in_copy");
          final int _cursorIndexOfWeatherSnapshotIdRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "weather_snapshot_id_raw");
          final int _cursorIndexOfUseMultiPlace = CursorUtil.getColumnIndexOrThrow(_cursor, "use_multi_place");
          final int _cursorIndexOfPlaceLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "place_label");
          final int _cursorIndexOfUserPlaceIdRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "user_place_id_raw");
          final int _cursorIndexOfInferredPlaceLabelsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "inferred_place_labels_json");
          final int _cursorIndexOfFactsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "facts_json");
          final int _cursorIndexOfCreditsPaid = CursorUtil.getColumnIndexOrThrow(_cursor, "credits_paid");
          final int _cursorIndexOfAdvancedGroupingJson = CursorUtil.getColumnIndexOrThrow(_cursor, "advanced_grouping_json");
          // Presized from getCount; a table with no undelivered rows yields an empty list.
          final List<CaptionPublishSessionEntity> _result = new ArrayList<CaptionPublishSessionEntity>(_cursor.getCount());
          // Visits the rows in created_at_millis descending order and keeps that order in the
          // list.
          while (_cursor.moveToNext()) {
            final CaptionPublishSessionEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final Long _tmpDeliveredAtMillis;
            // NULL delivered_at_millis stays null instead of becoming 0.
            if (_cursor.isNull(_cursorIndexOfDeliveredAtMillis)) {
              _tmpDeliveredAtMillis = null;
            } else {
              _tmpDeliveredAtMillis = _cursor.getLong(_cursorIndexOfDeliveredAtMillis);
            }
            final String _tmpPlatformRaw;
            if (_cursor.isNull(_cursorIndexOfPlatformRaw)) {
              _tmpPlatformRaw = null;
            } else {
              _tmpPlatformRaw = _cursor.getString(_cursorIndexOfPlatformRaw);
            }
            final String _tmpFinalCaptionText;
            if (_cursor.isNull(_cursorIndexOfFinalCaptionText)) {
              _tmpFinalCaptionText = null;
            } else {
              _tmpFinalCaptionText = _cursor.getString(_cursorIndexOfFinalCaptionText);
            }
            final String _tmpOrderedRefsRaw;
            _tmpOrderedRefsRaw = _cursor.getString(_cursorIndexOfOrderedRefsRaw);
            final String _tmpPersonaIdRaw;
            if (_cursor.isNull(_cursorIndexOfPersonaIdRaw)) {
              _tmpPersonaIdRaw = null;
            } else {
              _tmpPersonaIdRaw = _cursor.getString(_cursorIndexOfPersonaIdRaw);
            }
            final String _tmpDeliverBatchIdRaw;
            if (_cursor.isNull(_cursorIndexOfDeliverBatchIdRaw)) {
              _tmpDeliverBatchIdRaw = null;
            } else {
              _tmpDeliverBatchIdRaw = _cursor.getString(_cursorIndexOfDeliverBatchIdRaw);
            }
            final int _tmpGenerationBatchCount;
            _tmpGenerationBatchCount = _cursor.getInt(_cursorIndexOfGenerationBatchCount);
            final String _tmpPreviewChannelRaw;
            if (_cursor.isNull(_cursorIndexOfPreviewChannelRaw)) {
              _tmpPreviewChannelRaw = null;
            } else {
              _tmpPreviewChannelRaw = _cursor.getString(_cursorIndexOfPreviewChannelRaw);
            }
            final String _tmpCollapsedGroupsJson;
            if (_cursor.isNull(_cursorIndexOfCollapsedGroupsJson)) {
              _tmpCollapsedGroupsJson = null;
            } else {
              _tmpCollapsedGroupsJson = _cursor.getString(_cursorIndexOfCollapsedGroupsJson);
            }
            final String _tmpDraftPoolPinnedRefsRaw;
            if (_cursor.isNull(_cursorIndexOfDraftPoolPinnedRefsRaw)) {
              _tmpDraftPoolPinnedRefsRaw = null;
            } else {
              _tmpDraftPoolPinnedRefsRaw = _cursor.getString(_cursorIndexOfDraftPoolPinnedRefsRaw);
            }
            final boolean _tmpUseWeatherInCopy;
            final int _tmp;
            // Booleans are decoded here the same way as in the other two read methods.
            _tmp = _cursor.getInt(_cursorIndexOfUseWeatherInCopy);
            _tmpUseWeatherInCopy = _tmp != 0;
            final String _tmpWeatherSnapshotIdRaw;
            if (_cursor.isNull(_cursorIndexOfWeatherSnapshotIdRaw)) {
              _tmpWeatherSnapshotIdRaw = null;
            } else {
              _tmpWeatherSnapshotIdRaw = _cursor.getString(_cursorIndexOfWeatherSnapshotIdRaw);
            }
            final boolean _tmpUseMultiPlace;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfUseMultiPlace);
            _tmpUseMultiPlace = _tmp_1 != 0;
            final String _tmpPlaceLabel;
            if (_cursor.isNull(_cursorIndexOfPlaceLabel)) {
              _tmpPlaceLabel = null;
            } else {
              _tmpPlaceLabel = _cursor.getString(_cursorIndexOfPlaceLabel);
            }
            final String _tmpUserPlaceIdRaw;
            if (_cursor.isNull(_cursorIndexOfUserPlaceIdRaw)) {
              _tmpUserPlaceIdRaw = null;
            } else {
              _tmpUserPlaceIdRaw = _cursor.getString(_cursorIndexOfUserPlaceIdRaw);
            }
            final String _tmpInferredPlaceLabelsJson;
            if (_cursor.isNull(_cursorIndexOfInferredPlaceLabelsJson)) {
              _tmpInferredPlaceLabelsJson = null;
            } else {
              _tmpInferredPlaceLabelsJson = _cursor.getString(_cursorIndexOfInferredPlaceLabelsJson);
            }
            final String _tmpFactsJson;
            if (_cursor.isNull(_cursorIndexOfFactsJson)) {
              _tmpFactsJson = null;
            } else {
              _tmpFactsJson = _cursor.getString(_cursorIndexOfFactsJson);
            }
            final int _tmpCreditsPaid;
            _tmpCreditsPaid = _cursor.getInt(_cursorIndexOfCreditsPaid);
            final String _tmpAdvancedGroupingJson;
            if (_cursor.isNull(_cursorIndexOfAdvancedGroupingJson)) {
              _tmpAdvancedGroupingJson = null;
            } else {
              _tmpAdvancedGroupingJson = _cursor.getString(_cursorIndexOfAdvancedGroupingJson);
            }
            // Uses the same positional constructor call as the other read methods, so any change
            // must be made in all three places.
            _item = new CaptionPublishSessionEntity(_tmpId,_tmpCreatedAtMillis,_tmpDeliveredAtMillis,_tmpPlatformRaw,_tmpFinalCaptionText,_tmpOrderedRefsRaw,_tmpPersonaIdRaw,_tmpDeliverBatchIdRaw,_tmpGenerationBatchCount,_tmpPreviewChannelRaw,_tmpCollapsedGroupsJson,_tmpDraftPoolPinnedRefsRaw,_tmpUseWeatherInCopy,_tmpWeatherSnapshotIdRaw,_tmpUseMultiPlace,_tmpPlaceLabel,_tmpUserPlaceIdRaw,_tmpInferredPlaceLabelsJson,_tmpFactsJson,_tmpCreditsPaid,_tmpAdvancedGroupingJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Cursor and query are released in finally, so an exception while mapping does not leak
          // either one.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns an empty list because every column maps directly to a String, long, int or boolean, so
   * this DAO needs no type converters.
   */
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
