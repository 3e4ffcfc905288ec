/*
 * Saves, deletes and loads one style profile row per scope key in the social_style_profiles SQLite
 * table, with every call suspending the caller through CoroutinesRoom.execute. The constructor
 * builds one insert adapter and one delete statement, and later calls reuse them alongside the
 * shared database handle. Writes run inside explicit transactions. Reads map the first matching
 * row column by column into a SocialStyleProfileEntity, or yield null when no row matches.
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

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SocialStyleProfileDao_Impl implements SocialStyleProfileDao {
  private final RoomDatabase __db;

  // Holds the compiled INSERT OR REPLACE statement that upsert reuses, so the SQL is built once
  // per DAO instance rather than per call.
  private final EntityInsertionAdapter<SocialStyleProfileEntity> __insertionAdapterOfSocialStyleProfileEntity;

  // A single statement object reused across deleteByScope calls, so every acquire must be paired
  // with a release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByScope;

  public SocialStyleProfileDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSocialStyleProfileEntity = new EntityInsertionAdapter<SocialStyleProfileEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The eleven column names line up with bind indexes 1 to 11 below, so reordering or adding
        // a column means changing both this list and bind together. OR REPLACE turns a conflict on
        // a unique or primary key into a replacement of the old row.
        return "INSERT OR REPLACE INTO `social_style_profiles` (`scopeKey`,`tone_descriptor`,`emoji_density`,`avg_caption_chars`,`avg_images_per_post`,`beautify_intensity`,`subject_affinity_raw`,`disliked_phrasing_json`,`dropped_hashtags_json`,`sample_count`,`last_rebuilt_at_millis`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SocialStyleProfileEntity entity) {
        // Only columns 7 and 11 have null branches, so every other getter is expected to return a
        // value here.
        statement.bindString(1, entity.getScopeKey());
        statement.bindString(2, entity.getToneDescriptor());
        statement.bindDouble(3, entity.getEmojiDensity());
        statement.bindDouble(4, entity.getAvgCaptionChars());
        statement.bindDouble(5, entity.getAvgImagesPerPost());
        statement.bindDouble(6, entity.getBeautifyIntensity());
        // A null subject affinity is stored as SQL NULL, and getByScope reads it back as null
        // through its isNull check.
        if (entity.getSubjectAffinityRaw() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getSubjectAffinityRaw());
        }
        statement.bindString(8, entity.getDislikedPhrasingJson());
        statement.bindString(9, entity.getDroppedHashtagsJson());
        // The int sample count widens to long, because SQLite integer binding takes a long.
        statement.bindLong(10, entity.getSampleCount());
        if (entity.getLastRebuiltAtMillis() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getLastRebuiltAtMillis());
        }
      }
    };
    this.__preparedStmtOfDeleteByScope = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM social_style_profiles WHERE scopeKey = ?";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final SocialStyleProfileEntity entity,
      final Continuation<? super Unit> $completion) {
    // The true argument marks this as a transactional write, so Room runs the callable on its
    // transaction executor and the caller suspends until it finishes.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
        // back, so no partial row is left.
        __db.beginTransaction();
        try {
          __insertionAdapterOfSocialStyleProfileEntity.insert(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteByScope(final String scopeKey, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The outer finally returns the statement even when the transaction throws, so a later
        // call can acquire it again.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByScope.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, scopeKey);
        try {
          __db.beginTransaction();
          try {
            // A scope key with no row deletes zero rows and still counts as success.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteByScope.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getByScope(final String scopeKey,
      final Continuation<? super SocialStyleProfileEntity> $completion) {
    // LIMIT 1 keeps the result to at most one row, so only the first match is mapped.
    final String _sql = "SELECT * FROM social_style_profiles WHERE scopeKey = ? LIMIT 1";
    // The 1 is the count of bind arguments. The pooled query is released in the finally below,
    // after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, scopeKey);
    // The signal lets cancelling the calling coroutine also cancel the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false argument means no transaction is needed for this read.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SocialStyleProfileEntity>() {
      @Override
      @Nullable
      public SocialStyleProfileEntity call() throws Exception {
        // False skips copying the cursor into memory, so it must be closed in the finally before
        // the query is released.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // All column positions are resolved before any row is read, and a missing column throws
          // IllegalArgumentException instead of reading a wrong index.
          final int _cursorIndexOfScopeKey = CursorUtil.getColumnIndexOrThrow(_cursor, "scopeKey");
          final int _cursorIndexOfToneDescriptor = CursorUtil.getColumnIndexOrThrow(_cursor, "tone_descriptor");
          final int _cursorIndexOfEmojiDensity = CursorUtil.getColumnIndexOrThrow(_cursor, "emoji_density");
          final int _cursorIndexOfAvgCaptionChars = CursorUtil.getColumnIndexOrThrow(_cursor, "avg_caption_chars");
          final int _cursorIndexOfAvgImagesPerPost = CursorUtil.getColumnIndexOrThrow(_cursor, "avg_images_per_post");
          final int _cursorIndexOfBeautifyIntensity = CursorUtil.getColumnIndexOrThrow(_cursor, "beautify_intensity");
          final int _cursorIndexOfSubjectAffinityRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "subject_affinity_raw");
          final int _cursorIndexOfDislikedPhrasingJson = CursorUtil.getColumnIndexOrThrow(_cursor, "disliked_phrasing_json");
          final int _cursorIndexOfDroppedHashtagsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "dropped_hashtags_json");
          final int _cursorIndexOfSampleCount = CursorUtil.getColumnIndexOrThrow(_cursor, "sample_count");
          final int _cursorIndexOfLastRebuiltAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "last_rebuilt_at_millis");
          final SocialStyleProfileEntity _result;
          // An empty result leaves moveToFirst false, so the method yields null rather than
          // throwing.
          if (_cursor.moveToFirst()) {
            final String _tmpScopeKey;
            _tmpScopeKey = _cursor.getString(_cursorIndexOfScopeKey);
            final String _tmpToneDescriptor;
            _tmpToneDescriptor = _cursor.getString(_cursorIndexOfToneDescriptor);
            final double _tmpEmojiDensity;
            _tmpEmojiDensity = _cursor.getDouble(_cursorIndexOfEmojiDensity);
            final double _tmpAvgCaptionChars;
            _tmpAvgCaptionChars = _cursor.getDouble(_cursorIndexOfAvgCaptionChars);
            final double _tmpAvgImagesPerPost;
            _tmpAvgImagesPerPost = _cursor.getDouble(_cursorIndexOfAvgImagesPerPost);
            final double _tmpBeautifyIntensity;
            _tmpBeautifyIntensity = _cursor.getDouble(_cursorIndexOfBeautifyIntensity);
            final String _tmpSubjectAffinityRaw;
            if (_cursor.isNull(_cursorIndexOfSubjectAffinityRaw)) {
              _tmpSubjectAffinityRaw = null;
            } else {
              _tmpSubjectAffinityRaw = _cursor.getString(_cursorIndexOfSubjectAffinityRaw);
            }
            final String _tmpDislikedPhrasingJson;
            _tmpDislikedPhrasingJson = _cursor.getString(_cursorIndexOfDislikedPhrasingJson);
            final String _tmpDroppedHashtagsJson;
            _tmpDroppedHashtagsJson = _cursor.getString(_cursorIndexOfDroppedHashtagsJson);
            final int _tmpSampleCount;
            _tmpSampleCount = _cursor.getInt(_cursorIndexOfSampleCount);
            final Long _tmpLastRebuiltAtMillis;
            // The isNull check is needed because getLong returns 0 for NULL. A stored NULL becomes
            // a null Long, not 0L, which keeps "never rebuilt" apart from a zero timestamp.
            if (_cursor.isNull(_cursorIndexOfLastRebuiltAtMillis)) {
              _tmpLastRebuiltAtMillis = null;
            } else {
              _tmpLastRebuiltAtMillis = _cursor.getLong(_cursorIndexOfLastRebuiltAtMillis);
            }
            // The argument order must match the entity constructor, and the three doubles sit next
            // to each other, so a swap between them would still compile.
            _result = new SocialStyleProfileEntity(_tmpScopeKey,_tmpToneDescriptor,_tmpEmojiDensity,_tmpAvgCaptionChars,_tmpAvgImagesPerPost,_tmpBeautifyIntensity,_tmpSubjectAffinityRaw,_tmpDislikedPhrasingJson,_tmpDroppedHashtagsJson,_tmpSampleCount,_tmpLastRebuiltAtMillis);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // The empty list shows that no type converters are needed, because every column maps straight to
  // a String, double, int or Long.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
