/*
 * Stores, deletes and reads rows of the memoir_generation table through Room as suspending calls.
 * The five query methods each hand a Callable and the caller's continuation to
 * CoroutinesRoom.execute. The constructor builds two statements on the shared database: an
 * insertion adapter that writes all sixteen columns with INSERT OR REPLACE, and a reusable
 * delete-by-id statement. Writes commit only after setTransactionSuccessful. Reads map cursor
 * columns by name into MemoirGenerationEntity, then close the cursor and release the pooled query.
 * The three nullable columns, photo_cap, variant_json and published_draft_token, get explicit null
 * handling both when bound and when read.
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
public final class MemoirGenerationDao_Impl implements MemoirGenerationDao {
  // Every statement, cursor and transaction in this class runs against this one database instance,
  // and it is the database handed to CoroutinesRoom.execute in each query method.
  private final RoomDatabase __db;

  // The adapter compiles its INSERT once and rebinds the statement for each entity passed to
  // insert, so the column order in createQuery must stay in step with the indices used in bind.
  private final EntityInsertionAdapter<MemoirGenerationEntity> __insertionAdapterOfMemoirGenerationEntity;

  // A single compiled DELETE statement shared across calls to deleteById. Each acquire must be
  // paired with a release, or the cached statement cannot be handed out again.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  public MemoirGenerationDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMemoirGenerationEntity = new EntityInsertionAdapter<MemoirGenerationEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR REPLACE, a row that clashes on a unique or primary-key constraint is deleted and
        // replaced rather than raising an error. Placeholders 1 to 16 follow the column list, and
        // bind must fill them in exactly that order.
        return "INSERT OR REPLACE INTO `memoir_generation` (`id`,`created_at_millis`,`source_job_id`,`variant_id`,`title`,`cover_ref`,`style`,`length_preset`,`photo_cap`,`billing_mode`,`credits_charged`,`selected_years_json`,`ordered_photo_refs_json`,`blocks_json`,`variant_json`,`published_draft_token`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final MemoirGenerationEntity entity) {
        // Non-null properties are bound directly. Only photo_cap, variant_json and
        // published_draft_token branch on null, so those three are the columns that can store SQL
        // NULL.
        statement.bindString(1, entity.getId());
        statement.bindLong(2, entity.getCreatedAtMillis());
        statement.bindString(3, entity.getSourceJobId());
        statement.bindString(4, entity.getVariantId());
        statement.bindString(5, entity.getTitle());
        statement.bindString(6, entity.getCoverRef());
        statement.bindString(7, entity.getStyle());
        statement.bindString(8, entity.getLengthPreset());
        // A null cap is stored as SQL NULL instead of a number. For example, a cap of 24 is
        // widened to the long 24 and bound at position 9.
        if (entity.getPhotoCap() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getPhotoCap());
        }
        statement.bindString(10, entity.getBillingMode());
        // The int credit count is widened to long for binding, so a charge of 5 is stored as the
        // integer 5.
        statement.bindLong(11, entity.getCreditsCharged());
        statement.bindString(12, entity.getSelectedYearsJson());
        statement.bindString(13, entity.getOrderedPhotoRefsJson());
        statement.bindString(14, entity.getBlocksJson());
        if (entity.getVariantJson() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getVariantJson());
        }
        if (entity.getPublishedDraftToken() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getPublishedDraftToken());
        }
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The single placeholder is the id, which deleteById binds at index 1 on each call.
        final String _query = "DELETE FROM memoir_generation WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final MemoirGenerationEntity entity,
      final Continuation<? super Unit> continuation) {
    // The true flag marks the work as a transaction, so CoroutinesRoom runs the Callable on the
    // database's transaction executor and resumes the continuation with Unit.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // If insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
        // block rolls the write back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfMemoirGenerationEntity.insert(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteById(final String id, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired and bound before the transaction opens. Each call rebinds
        // index 1, so a value left over from an earlier call is overwritten.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, id);
        // The outer finally releases the statement even if beginTransaction or the delete throws,
        // which keeps the shared statement available to later calls.
        try {
          __db.beginTransaction();
          try {
            // The number of affected rows is discarded, so deleting an id that does not exist
            // completes normally and does nothing.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteById.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object getAllNewestFirst(
      final Continuation<? super List<MemoirGenerationEntity>> continuation) {
    final String _sql = "SELECT * FROM memoir_generation ORDER BY created_at_millis DESC";
    // The query is taken from Room's pool with zero arguments. It must be released after the
    // cursor closes, which the finally block below does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal is passed along with the query so that cancelling the coroutine can abort a read
    // that is still running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MemoirGenerationEntity>>() {
      @Override
      @NonNull
      public List<MemoirGenerationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name because SELECT * gives no fixed order. A missing column
          // throws here, before any row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_millis");
          final int _cursorIndexOfSourceJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "source_job_id");
          final int _cursorIndexOfVariantId = CursorUtil.getColumnIndexOrThrow(_cursor, "variant_id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfCoverRef = CursorUtil.getColumnIndexOrThrow(_cursor, "cover_ref");
          final int _cursorIndexOfStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "style");
          final int _cursorIndexOfLengthPreset = CursorUtil.getColumnIndexOrThrow(_cursor, "length_preset");
          final int _cursorIndexOfPhotoCap = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_cap");
          final int _cursorIndexOfBillingMode = CursorUtil.getColumnIndexOrThrow(_cursor, "billing_mode");
          final int _cursorIndexOfCreditsCharged = CursorUtil.getColumnIndexOrThrow(_cursor, "credits_charged");
          final int _cursorIndexOfSelectedYearsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "selected_years_json");
          final int _cursorIndexOfOrderedPhotoRefsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "ordered_photo_refs_json");
          final int _cursorIndexOfBlocksJson = CursorUtil.getColumnIndexOrThrow(_cursor, "blocks_json");
          final int _cursorIndexOfVariantJson = CursorUtil.getColumnIndexOrThrow(_cursor, "variant_json");
          final int _cursorIndexOfPublishedDraftToken = CursorUtil.getColumnIndexOrThrow(_cursor, "published_draft_token");
          // The list is presized from the row count. An empty table yields an empty list, never
          // null.
          final List<MemoirGenerationEntity> _result = new ArrayList<MemoirGenerationEntity>(_cursor.getCount());
          // Rows arrive in the SQL order, largest created_at_millis first. For example, rows at
          // 2000 and 1000 produce [2000, 1000]. Rows with equal timestamps have no guaranteed
          // order.
          while (_cursor.moveToNext()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final String _tmpSourceJobId;
            _tmpSourceJobId = _cursor.getString(_cursorIndexOfSourceJobId);
            final String _tmpVariantId;
            _tmpVariantId = _cursor.getString(_cursorIndexOfVariantId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpCoverRef;
            _tmpCoverRef = _cursor.getString(_cursorIndexOfCoverRef);
            final String _tmpStyle;
            _tmpStyle = _cursor.getString(_cursorIndexOfStyle);
            final String _tmpLengthPreset;
            _tmpLengthPreset = _cursor.getString(_cursorIndexOfLengthPreset);
            final Integer _tmpPhotoCap;
            // The isNull check is needed because getInt returns 0 for a NULL cell. Without it, a
            // missing cap would come back as a cap of 0.
            if (_cursor.isNull(_cursorIndexOfPhotoCap)) {
              _tmpPhotoCap = null;
            } else {
              _tmpPhotoCap = _cursor.getInt(_cursorIndexOfPhotoCap);
            }
            final String _tmpBillingMode;
            _tmpBillingMode = _cursor.getString(_cursorIndexOfBillingMode);
            final int _tmpCreditsCharged;
            _tmpCreditsCharged = _cursor.getInt(_cursorIndexOfCreditsCharged);
            final String _tmpSelectedYearsJson;
            _tmpSelectedYearsJson = _cursor.getString(_cursorIndexOfSelectedYearsJson);
            final String _tmpOrderedPhotoRefsJson;
            _tmpOrderedPhotoRefsJson = _cursor.getString(_cursorIndexOfOrderedPhotoRefsJson);
            final String _tmpBlocksJson;
            _tmpBlocksJson = _cursor.getString(_cursorIndexOfBlocksJson);
            final String _tmpVariantJson;
            // Like photo_cap, the variant JSON stays null when the column is NULL. The non-null
            // JSON columns above are read without this check.
            if (_cursor.isNull(_cursorIndexOfVariantJson)) {
              _tmpVariantJson = null;
            } else {
              _tmpVariantJson = _cursor.getString(_cursorIndexOfVariantJson);
            }
            final String _tmpPublishedDraftToken;
            if (_cursor.isNull(_cursorIndexOfPublishedDraftToken)) {
              _tmpPublishedDraftToken = null;
            } else {
              _tmpPublishedDraftToken = _cursor.getString(_cursorIndexOfPublishedDraftToken);
            }
            // Arguments are passed by position, so their order must match the
            // MemoirGenerationEntity constructor exactly.
            _result.add(new MemoirGenerationEntity(_tmpId,_tmpCreatedAtMillis,_tmpSourceJobId,_tmpVariantId,_tmpTitle,_tmpCoverRef,_tmpStyle,_tmpLengthPreset,_tmpPhotoCap,_tmpBillingMode,_tmpCreditsCharged,_tmpSelectedYearsJson,_tmpOrderedPhotoRefsJson,_tmpBlocksJson,_tmpVariantJson,_tmpPublishedDraftToken));
          }
          return _result;
        } finally {
          // The cursor is closed before the query is released, so the pooled statement is never
          // reused while rows are still open on it.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object get(final String id,
      final Continuation<? super MemoirGenerationEntity> continuation) {
    // LIMIT 1 stops the scan at the first match. If ids ever repeated, only one row would be
    // returned.
    final String _sql = "SELECT * FROM memoir_generation WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound outside the Callable, before the query is dispatched, so the pooled
    // statement already carries its argument when it executes.
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // This read runs outside a transaction and shares the same cancellation arrangement as
    // getAllNewestFirst.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<MemoirGenerationEntity>() {
      @Override
      @Nullable
      public MemoirGenerationEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_millis");
          final int _cursorIndexOfSourceJobId = CursorUtil.getColumnIndexOrThrow(_cursor, "source_job_id");
          final int _cursorIndexOfVariantId = CursorUtil.getColumnIndexOrThrow(_cursor, "variant_id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfCoverRef = CursorUtil.getColumnIndexOrThrow(_cursor, "cover_ref");
          final int _cursorIndexOfStyle = CursorUtil.getColumnIndexOrThrow(_cursor, "style");
          final int _cursorIndexOfLengthPreset = CursorUtil.getColumnIndexOrThrow(_cursor, "length_preset");
          final int _cursorIndexOfPhotoCap = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_cap");
          final int _cursorIndexOfBillingMode = CursorUtil.getColumnIndexOrThrow(_cursor, "billing_mode");
          final int _cursorIndexOfCreditsCharged = CursorUtil.getColumnIndexOrThrow(_cursor, "credits_charged");
          final int _cursorIndexOfSelectedYearsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "selected_years_json");
          final int _cursorIndexOfOrderedPhotoRefsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "ordered_photo_refs_json");
          final int _cursorIndexOfBlocksJson = CursorUtil.getColumnIndexOrThrow(_cursor, "blocks_json");
          final int _cursorIndexOfVariantJson = CursorUtil.getColumnIndexOrThrow(_cursor, "variant_json");
          final int _cursorIndexOfPublishedDraftToken = CursorUtil.getColumnIndexOrThrow(_cursor, "published_draft_token");
          final MemoirGenerationEntity _result;
          // When no row matches, moveToFirst returns false and the method returns null, which is
          // why call is marked Nullable.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final String _tmpSourceJobId;
            _tmpSourceJobId = _cursor.getString(_cursorIndexOfSourceJobId);
            final String _tmpVariantId;
            _tmpVariantId = _cursor.getString(_cursorIndexOfVariantId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpCoverRef;
            _tmpCoverRef = _cursor.getString(_cursorIndexOfCoverRef);
            final String _tmpStyle;
            _tmpStyle = _cursor.getString(_cursorIndexOfStyle);
            final String _tmpLengthPreset;
            _tmpLengthPreset = _cursor.getString(_cursorIndexOfLengthPreset);
            final Integer _tmpPhotoCap;
            if (_cursor.isNull(_cursorIndexOfPhotoCap)) {
              _tmpPhotoCap = null;
            } else {
              _tmpPhotoCap = _cursor.getInt(_cursorIndexOfPhotoCap);
            }
            final String _tmpBillingMode;
            _tmpBillingMode = _cursor.getString(_cursorIndexOfBillingMode);
            final int _tmpCreditsCharged;
            _tmpCreditsCharged = _cursor.getInt(_cursorIndexOfCreditsCharged);
            final String _tmpSelectedYearsJson;
            _tmpSelectedYearsJson = _cursor.getString(_cursorIndexOfSelectedYearsJson);
            final String _tmpOrderedPhotoRefsJson;
            _tmpOrderedPhotoRefsJson = _cursor.getString(_cursorIndexOfOrderedPhotoRefsJson);
            final String _tmpBlocksJson;
            _tmpBlocksJson = _cursor.getString(_cursorIndexOfBlocksJson);
            final String _tmpVariantJson;
            if (_cursor.isNull(_cursorIndexOfVariantJson)) {
              _tmpVariantJson = null;
            } else {
              _tmpVariantJson = _cursor.getString(_cursorIndexOfVariantJson);
            }
            final String _tmpPublishedDraftToken;
            if (_cursor.isNull(_cursorIndexOfPublishedDraftToken)) {
              _tmpPublishedDraftToken = null;
            } else {
              _tmpPublishedDraftToken = _cursor.getString(_cursorIndexOfPublishedDraftToken);
            }
            // The column mapping repeats the one in getAllNewestFirst, so a schema change must be
            // made in both places.
            _result = new MemoirGenerationEntity(_tmpId,_tmpCreatedAtMillis,_tmpSourceJobId,_tmpVariantId,_tmpTitle,_tmpCoverRef,_tmpStyle,_tmpLengthPreset,_tmpPhotoCap,_tmpBillingMode,_tmpCreditsCharged,_tmpSelectedYearsJson,_tmpOrderedPhotoRefsJson,_tmpBlocksJson,_tmpVariantJson,_tmpPublishedDraftToken);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object count(final Continuation<? super Integer> continuation) {
    // COUNT(*) returns a single row even when the table is empty. For example, three stored rows
    // give 3 and an empty table gives 0.
    final String _sql = "SELECT COUNT(*) FROM memoir_generation";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // The count is read by position because the result has only one unnamed column.
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            // This branch yields 0 if the cursor has no row at all, so the method never returns
            // null.
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed because every column maps directly to a String, long, int or
    // Integer.
    return Collections.emptyList();
  }
}
