/*
 * Stores and loads style persona records in the SQLite table style_personas through the Room
 * library, as suspending calls that return their result through a Kotlin Continuation. The
 * constructor builds one insert adapter and two reusable delete statements over the shared
 * RoomDatabase, and each write method runs one of them inside its own transaction. The two reads
 * build a fresh pooled query, look up every column index by name, turn each row into a
 * StylePersonaEntity with 26 constructor arguments in table column order, and release the cursor
 * and query when done. The insert text, the bind indexes and both cursor readers must all keep the
 * same column list and order.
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
 * The unchecked-cast warnings are silenced for the whole class, and every method is either a DAO
 * interface override or the static converter list below.
 */
@SuppressWarnings("unchecked")
public final class StylePersonaDao_Impl implements StylePersonaDao {
  /**
   * Shared database handle used by every statement, transaction and query in this class, so every
   * call here runs against the same connection pool and transaction state.
   */
  private final RoomDatabase __db;

  /**
   * Holds the compiled upsert for a single entity or a list, and is used by both upsert and
   * upsertAll so that both write the same columns with the same binding rules.
   */
  private final EntityInsertionAdapter<StylePersonaEntity> __insertionAdapterOfStylePersonaEntity;

  /**
   * Shared delete-by-key statement; acquire hands it out and release returns it, so each caller
   * must release it in a finally block or later callers are blocked from reusing it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  /**
   * Shared delete-everything statement, taken and returned in the same way as the delete-by-key
   * statement; it has no arguments to bind.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Builds the three reusable statements once per DAO instance; their SQL is compiled when they
   * are first acquired, not here.
   */
  public StylePersonaDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStylePersonaEntity = new EntityInsertionAdapter<StylePersonaEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR REPLACE, a row that breaks a uniqueness constraint, such as one with the same
        // key, is deleted and the new values are written in its place, so calling upsert twice
        // with one id leaves a single row holding the second call's values. The 26 placeholders
        // are filled by position, so a new column must be added here and in bind at the same
        // place.
        return "INSERT OR REPLACE INTO `style_personas` (`id`,`display_name`,`emoji`,`created_at_millis`,`sort_order`,`publish_content_focus_raw`,`publish_audience_raw`,`publish_taboos_raw`,`publish_brief`,`publish_discloses_people_names`,`publish_style_examples_raw`,`publish_style_example_archetypes_raw`,`publish_layout_style_raw`,`publish_caption_archetype_raw`,`publish_detail_level_raw`,`publish_products_raw`,`persona_prompt`,`product_mode`,`questionnaire_negative_constraints_raw`,`preferred_length_raw`,`voice_preset_raw`,`shop_cards_raw`,`remote_id`,`synced_at_millis`,`questionnaire_selections_raw`,`source_template_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final StylePersonaEntity entity) {
        // Placeholders are numbered from 1 in the order of the column list above: id is 1,
        // display_name is 2 and so on, up to source_template_id at 26.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getDisplayName());
        statement.bindString(3, entity.getEmoji());
        statement.bindLong(4, entity.getCreatedAtMillis());
        statement.bindLong(5, entity.getSortOrder());
        statement.bindString(6, entity.getPublishContentFocusRaw());
        statement.bindString(7, entity.getPublishAudienceRaw());
        statement.bindString(8, entity.getPublishTaboosRaw());
        statement.bindString(9, entity.getPublishBrief());
        // SQLite has no boolean type, so the flag is stored as an integer: true becomes 1 and
        // false becomes 0, and the readers below turn any non-zero value back into true.
        final int _tmp = entity.getPublishDisclosesPeopleNames() ? 1 : 0;
        statement.bindLong(10, _tmp);
        statement.bindString(11, entity.getPublishStyleExamplesRaw());
        statement.bindString(12, entity.getPublishStyleExampleArchetypesRaw());
        statement.bindString(13, entity.getPublishLayoutStyleRaw());
        statement.bindString(14, entity.getPublishCaptionArchetypeRaw());
        statement.bindString(15, entity.getPublishDetailLevelRaw());
        statement.bindString(16, entity.getPublishProductsRaw());
        statement.bindString(17, entity.getPersonaPrompt());
        statement.bindString(18, entity.getProductMode());
        statement.bindString(19, entity.getQuestionnaireNegativeConstraintsRaw());
        statement.bindString(20, entity.getPreferredLengthRaw());
        statement.bindString(21, entity.getVoicePresetRaw());
        statement.bindString(22, entity.getShopCardsRaw());
        // remote_id and synced_at_millis are the only two values checked for null, and they get an
        // explicit SQL NULL. Every other value is bound with no null check.
        if (entity.getRemoteId() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getRemoteId());
        }
        // The boxed Long is unboxed only in the else branch, after the null check, so a record
        // that has never been synced is stored as NULL rather than throwing while binding.
        if (entity.getSyncedAtMillis() == null) {
          statement.bindNull(24);
        } else {
          statement.bindLong(24, entity.getSyncedAtMillis());
        }
        // Slots 25 and 26 follow the two nullable columns, so their indexes move if a column is
        // inserted anywhere earlier in the list.
        statement.bindString(25, entity.getQuestionnaireSelectionsRaw());
        statement.bindString(26, entity.getSourceTemplateId());
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // A single placeholder is bound per call by deleteById; deleting an id that has no row
        // changes zero rows and raises no error.
        final String _query = "DELETE FROM style_personas WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Has no WHERE clause, so every row in the table is removed, but the table and its schema
        // stay in place.
        final String _query = "DELETE FROM style_personas";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final StylePersonaEntity entity,
      final Continuation<? super Unit> $completion) {
    // Passing true asks Room to run the callable as a transactional write, off the caller's
    // thread, and the suspend call resumes once call returns or throws.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The insert runs inside an explicit transaction so that a failure rolls it back instead
        // of leaving a partial write.
        __db.beginTransaction();
        try {
          __insertionAdapterOfStylePersonaEntity.insert(entity);
          // Marks the work for commit; if insert throws, this line is skipped and endTransaction
          // rolls the change back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // Always runs, even on an exception, so the transaction is always closed and the
          // connection is not left holding an open transaction.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object upsertAll(final List<StylePersonaEntity> entities,
      final Continuation<? super Unit> $completion) {
    // Uses the same transactional write path as upsert, but with one transaction for the whole
    // list.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Every entity in the list is written inside this single transaction, so if any one
          // fails none of them are kept. For example, if the third of five entities fails, all
          // five are rolled back.
          __insertionAdapterOfStylePersonaEntity.insert(entities);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteById(final String id, final Continuation<? super Unit> $completion) {
    // Runs the delete as a transactional write, in the same way as the upserts.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The shared statement is taken before the try, so the outer finally releases it only
        // after it has been acquired.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
        int _argIndex = 1;
        // The id is bound before the transaction starts; the single placeholder is at index 1.
        _stmt.bindString(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // The returned count of deleted rows is ignored, so the caller cannot tell a delete
            // that removed a row from one that found no match.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Returns the statement to the shared slot after the transaction has ended, even when
          // the delete threw.
          __preparedStmtOfDeleteById.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    // Follows the same acquire, transaction and release order as deleteById, but with nothing to
    // bind.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Acquired outside both try blocks, so it is released only once it is actually held.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        try {
          __db.beginTransaction();
          try {
            // Clears every row in one statement inside a transaction; an exception here rolls the
            // delete back.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getAll(final Continuation<? super List<StylePersonaEntity>> $completion) {
    // Rows come back in ascending sort_order, so values 0, 2 and 5 are returned in that order.
    // Rows with equal sort_order come back in an order that SQL leaves unspecified.
    final String _sql = "SELECT * FROM style_personas ORDER BY sort_order ASC";
    // Takes a query object from Room's pool with zero bind arguments; it must be released after
    // use, which the finally block below does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal lets Room cancel the running query when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Passing false means the read runs without a wrapping transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<StylePersonaEntity>>() {
      @Override
      @NonNull
      public List<StylePersonaEntity> call() throws Exception {
        // The query runs with no cancellation signal passed at this point and without copying the
        // cursor.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query rather than once per row. A
          // missing column throws here, before any row is read, so a schema that differs from this
          // list fails right away.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
          final int _cursorIndexOfEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "emoji");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_millis");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
          final int _cursorIndexOfPublishContentFocusRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "publish_content_focus_raw");
          final int _cursorIndexOfPublishAudienceRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "publish_audience_raw");
          final int _cursorIndexOfPublishTaboosRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "publish_taboos_raw");
          final int _cursorIndexOfPublishBrief = CursorUtil.getColumnIndexOrThrow(_cursor, "publish_brief");
          final int _cursorIndexOfPublishDisclosesPeopleNames = CursorUtil.getColumnIndexOrThrow(_cursor, "publish_discloses_people_names");
          final int _cursorIndexOfPublishStyleExamplesRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "publish_style_examples_raw");
          final int _cursorIndexOfPublishStyleExampleArchetypesRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "publish_style_example_archetypes_raw");
          final int _cursorIndexOfPublishLayoutStyleRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "publish_layout_style_raw");
          final int _cursorIndexOfPublishCaptionArchetypeRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "publish_caption_archetype_raw");
          final int _cursorIndexOfPublishDetailLevelRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "publish_detail_level_raw");
          final int _cursorIndexOfPublishProductsRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "publish_products_raw");
          final int _cursorIndexOfPersonaPrompt = CursorUtil.getColumnIndexOrThrow(_cursor, "persona_prompt");
          final int _cursorIndexOfProductMode = CursorUtil.getColumnIndexOrThrow(_cursor, "product_mode");
          final int _cursorIndexOfQuestionnaireNegativeConstraintsRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "questionnaire_negative_constraints_raw");
          final int _cursorIndexOfPreferredLengthRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "preferred_length_raw");
          final int _cursorIndexOfVoicePresetRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "voice_preset_raw");
          final int _cursorIndexOfShopCardsRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "shop_cards_raw");
          final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
          final int _cursorIndexOfSyncedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "synced_at_millis");
          final int _cursorIndexOfQuestionnaireSelectionsRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "questionnaire_selections_raw");
          final int _cursorIndexOfSourceTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "source_template_id");
          // The list is sized to the row count before the loop; an empty table gives an empty
          // list, never null.
          final List<StylePersonaEntity> _result = new ArrayList<StylePersonaEntity>(_cursor.getCount());
          // Each pass reads one row into a new entity, in the order the SQL sorted them.
          while (_cursor.moveToNext()) {
            final StylePersonaEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpEmoji;
            _tmpEmoji = _cursor.getString(_cursorIndexOfEmoji);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpPublishContentFocusRaw;
            _tmpPublishContentFocusRaw = _cursor.getString(_cursorIndexOfPublishContentFocusRaw);
            final String _tmpPublishAudienceRaw;
            _tmpPublishAudienceRaw = _cursor.getString(_cursorIndexOfPublishAudienceRaw);
            final String _tmpPublishTaboosRaw;
            _tmpPublishTaboosRaw = _cursor.getString(_cursorIndexOfPublishTaboosRaw);
            final String _tmpPublishBrief;
            _tmpPublishBrief = _cursor.getString(_cursorIndexOfPublishBrief);
            final boolean _tmpPublishDisclosesPeopleNames;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPublishDisclosesPeopleNames);
            // Any non-zero stored value counts as true, so 1 and, for example, 7 both read back as
            // true, and only 0 reads as false.
            _tmpPublishDisclosesPeopleNames = _tmp != 0;
            final String _tmpPublishStyleExamplesRaw;
            _tmpPublishStyleExamplesRaw = _cursor.getString(_cursorIndexOfPublishStyleExamplesRaw);
            final String _tmpPublishStyleExampleArchetypesRaw;
            _tmpPublishStyleExampleArchetypesRaw = _cursor.getString(_cursorIndexOfPublishStyleExampleArchetypesRaw);
            final String _tmpPublishLayoutStyleRaw;
            _tmpPublishLayoutStyleRaw = _cursor.getString(_cursorIndexOfPublishLayoutStyleRaw);
            final String _tmpPublishCaptionArchetypeRaw;
            _tmpPublishCaptionArchetypeRaw = _cursor.getString(_cursorIndexOfPublishCaptionArchetypeRaw);
            final String _tmpPublishDetailLevelRaw;
            _tmpPublishDetailLevelRaw = _cursor.getString(_cursorIndexOfPublishDetailLevelRaw);
            final String _tmpPublishProductsRaw;
            _tmpPublishProductsRaw = _cursor.getString(_cursorIndexOfPublishProductsRaw);
            final String _tmpPersonaPrompt;
            _tmpPersonaPrompt = _cursor.getString(_cursorIndexOfPersonaPrompt);
            final String _tmpProductMode;
            _tmpProductMode = _cursor.getString(_cursorIndexOfProductMode);
            final String _tmpQuestionnaireNegativeConstraintsRaw;
            _tmpQuestionnaireNegativeConstraintsRaw = _cursor.getString(_cursorIndexOfQuestionnaireNegativeConstraintsRaw);
            final String _tmpPreferredLengthRaw;
            _tmpPreferredLengthRaw = _cursor.getString(_cursorIndexOfPreferredLengthRaw);
            final String _tmpVoicePresetRaw;
            _tmpVoicePresetRaw = _cursor.getString(_cursorIndexOfVoicePresetRaw);
            final String _tmpShopCardsRaw;
            _tmpShopCardsRaw = _cursor.getString(_cursorIndexOfShopCardsRaw);
            final String _tmpRemoteId;
            // Only remote_id and synced_at_millis are checked with isNull, because they are the
            // only values the entity accepts as null. The other columns are read directly.
            if (_cursor.isNull(_cursorIndexOfRemoteId)) {
              _tmpRemoteId = null;
            } else {
              _tmpRemoteId = _cursor.getString(_cursorIndexOfRemoteId);
            }
            final Long _tmpSyncedAtMillis;
            // Reading with getLong on a NULL column would give 0, so the null check keeps the
            // difference between a record never synced and one synced at time 0.
            if (_cursor.isNull(_cursorIndexOfSyncedAtMillis)) {
              _tmpSyncedAtMillis = null;
            } else {
              _tmpSyncedAtMillis = _cursor.getLong(_cursorIndexOfSyncedAtMillis);
            }
            final String _tmpQuestionnaireSelectionsRaw;
            _tmpQuestionnaireSelectionsRaw = _cursor.getString(_cursorIndexOfQuestionnaireSelectionsRaw);
            final String _tmpSourceTemplateId;
            _tmpSourceTemplateId = _cursor.getString(_cursorIndexOfSourceTemplateId);
            // The argument order must match the entity constructor and the column order used in
            // bind. Swapping two string arguments would still compile but would put values in the
            // wrong fields.
            _item = new StylePersonaEntity(_tmpId,_tmpDisplayName,_tmpEmoji,_tmpCreatedAtMillis,_tmpSortOrder,_tmpPublishContentFocusRaw,_tmpPublishAudienceRaw,_tmpPublishTaboosRaw,_tmpPublishBrief,_tmpPublishDisclosesPeopleNames,_tmpPublishStyleExamplesRaw,_tmpPublishStyleExampleArchetypesRaw,_tmpPublishLayoutStyleRaw,_tmpPublishCaptionArchetypeRaw,_tmpPublishDetailLevelRaw,_tmpPublishProductsRaw,_tmpPersonaPrompt,_tmpProductMode,_tmpQuestionnaireNegativeConstraintsRaw,_tmpPreferredLengthRaw,_tmpVoicePresetRaw,_tmpShopCardsRaw,_tmpRemoteId,_tmpSyncedAtMillis,_tmpQuestionnaireSelectionsRaw,_tmpSourceTemplateId);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed and the pooled query released even if a row fails to convert, so
          // both are always returned after the read.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getById(final String id,
      final Continuation<? super StylePersonaEntity> $completion) {
    // LIMIT 1 stops the scan after the first match; even if several rows shared an id, only one
    // would be returned.
    final String _sql = "SELECT * FROM style_personas WHERE id = ? LIMIT 1";
    // Takes a pooled query that has room for one bind argument.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound before the work is handed to Room, on the caller's side, at index 1.
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Uses the same non-transactional, cancellable read path as getAll.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<StylePersonaEntity>() {
      @Override
      @Nullable
      public StylePersonaEntity call() throws Exception {
        // Runs the bound lookup and returns a cursor with at most one row.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Uses the same by-name lookup as getAll, so a missing column throws before the row is
          // checked.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
          final int _cursorIndexOfEmoji = CursorUtil.getColumnIndexOrThrow(_cursor, "emoji");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_millis");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
          final int _cursorIndexOfPublishContentFocusRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "publish_content_focus_raw");
          final int _cursorIndexOfPublishAudienceRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "publish_audience_raw");
          final int _cursorIndexOfPublishTaboosRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "publish_taboos_raw");
          final int _cursorIndexOfPublishBrief = CursorUtil.getColumnIndexOrThrow(_cursor, "publish_brief");
          final int _cursorIndexOfPublishDisclosesPeopleNames = CursorUtil.getColumnIndexOrThrow(_cursor, "publish_discloses_people_names");
          final int _cursorIndexOfPublishStyleExamplesRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "publish_style_examples_raw");
          final int _cursorIndexOfPublishStyleExampleArchetypesRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "publish_style_example_archetypes_raw");
          final int _cursorIndexOfPublishLayoutStyleRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "publish_layout_style_raw");
          final int _cursorIndexOfPublishCaptionArchetypeRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "publish_caption_archetype_raw");
          final int _cursorIndexOfPublishDetailLevelRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "publish_detail_level_raw");
          final int _cursorIndexOfPublishProductsRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "publish_products_raw");
          final int _cursorIndexOfPersonaPrompt = CursorUtil.getColumnIndexOrThrow(_cursor, "persona_prompt");
          final int _cursorIndexOfProductMode = CursorUtil.getColumnIndexOrThrow(_cursor, "product_mode");
          final int _cursorIndexOfQuestionnaireNegativeConstraintsRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "questionnaire_negative_constraints_raw");
          final int _cursorIndexOfPreferredLengthRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "preferred_length_raw");
          final int _cursorIndexOfVoicePresetRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "voice_preset_raw");
          final int _cursorIndexOfShopCardsRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "shop_cards_raw");
          final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_id");
          final int _cursorIndexOfSyncedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "synced_at_millis");
          final int _cursorIndexOfQuestionnaireSelectionsRaw = CursorUtil.getColumnIndexOrThrow(_cursor, "questionnaire_selections_raw");
          final int _cursorIndexOfSourceTemplateId = CursorUtil.getColumnIndexOrThrow(_cursor, "source_template_id");
          final StylePersonaEntity _result;
          // moveToFirst returns false when no row matches, which leads to the null branch below.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final String _tmpEmoji;
            _tmpEmoji = _cursor.getString(_cursorIndexOfEmoji);
            final long _tmpCreatedAtMillis;
            _tmpCreatedAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            final int _tmpSortOrder;
            _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
            final String _tmpPublishContentFocusRaw;
            _tmpPublishContentFocusRaw = _cursor.getString(_cursorIndexOfPublishContentFocusRaw);
            final String _tmpPublishAudienceRaw;
            _tmpPublishAudienceRaw = _cursor.getString(_cursorIndexOfPublishAudienceRaw);
            final String _tmpPublishTaboosRaw;
            _tmpPublishTaboosRaw = _cursor.getString(_cursorIndexOfPublishTaboosRaw);
            final String _tmpPublishBrief;
            _tmpPublishBrief = _cursor.getString(_cursorIndexOfPublishBrief);
            final boolean _tmpPublishDisclosesPeopleNames;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPublishDisclosesPeopleNames);
            // The same integer-to-boolean rule as in getAll: 0 is false and any other value is
            // true.
            _tmpPublishDisclosesPeopleNames = _tmp != 0;
            final String _tmpPublishStyleExamplesRaw;
            _tmpPublishStyleExamplesRaw = _cursor.getString(_cursorIndexOfPublishStyleExamplesRaw);
            final String _tmpPublishStyleExampleArchetypesRaw;
            _tmpPublishStyleExampleArchetypesRaw = _cursor.getString(_cursorIndexOfPublishStyleExampleArchetypesRaw);
            final String _tmpPublishLayoutStyleRaw;
            _tmpPublishLayoutStyleRaw = _cursor.getString(_cursorIndexOfPublishLayoutStyleRaw);
            final String _tmpPublishCaptionArchetypeRaw;
            _tmpPublishCaptionArchetypeRaw = _cursor.getString(_cursorIndexOfPublishCaptionArchetypeRaw);
            final String _tmpPublishDetailLevelRaw;
            _tmpPublishDetailLevelRaw = _cursor.getString(_cursorIndexOfPublishDetailLevelRaw);
            final String _tmpPublishProductsRaw;
            _tmpPublishProductsRaw = _cursor.getString(_cursorIndexOfPublishProductsRaw);
            final String _tmpPersonaPrompt;
            _tmpPersonaPrompt = _cursor.getString(_cursorIndexOfPersonaPrompt);
            final String _tmpProductMode;
            _tmpProductMode = _cursor.getString(_cursorIndexOfProductMode);
            final String _tmpQuestionnaireNegativeConstraintsRaw;
            _tmpQuestionnaireNegativeConstraintsRaw = _cursor.getString(_cursorIndexOfQuestionnaireNegativeConstraintsRaw);
            final String _tmpPreferredLengthRaw;
            _tmpPreferredLengthRaw = _cursor.getString(_cursorIndexOfPreferredLengthRaw);
            final String _tmpVoicePresetRaw;
            _tmpVoicePresetRaw = _cursor.getString(_cursorIndexOfVoicePresetRaw);
            final String _tmpShopCardsRaw;
            _tmpShopCardsRaw = _cursor.getString(_cursorIndexOfShopCardsRaw);
            final String _tmpRemoteId;
            // Same null handling as in getAll, so the single-row and list reads build identical
            // entities.
            if (_cursor.isNull(_cursorIndexOfRemoteId)) {
              _tmpRemoteId = null;
            } else {
              _tmpRemoteId = _cursor.getString(_cursorIndexOfRemoteId);
            }
            final Long _tmpSyncedAtMillis;
            if (_cursor.isNull(_cursorIndexOfSyncedAtMillis)) {
              _tmpSyncedAtMillis = null;
            } else {
              _tmpSyncedAtMillis = _cursor.getLong(_cursorIndexOfSyncedAtMillis);
            }
            final String _tmpQuestionnaireSelectionsRaw;
            _tmpQuestionnaireSelectionsRaw = _cursor.getString(_cursorIndexOfQuestionnaireSelectionsRaw);
            final String _tmpSourceTemplateId;
            _tmpSourceTemplateId = _cursor.getString(_cursorIndexOfSourceTemplateId);
            // Builds the entity from the one matched row, with the same argument order as getAll.
            _result = new StylePersonaEntity(_tmpId,_tmpDisplayName,_tmpEmoji,_tmpCreatedAtMillis,_tmpSortOrder,_tmpPublishContentFocusRaw,_tmpPublishAudienceRaw,_tmpPublishTaboosRaw,_tmpPublishBrief,_tmpPublishDisclosesPeopleNames,_tmpPublishStyleExamplesRaw,_tmpPublishStyleExampleArchetypesRaw,_tmpPublishLayoutStyleRaw,_tmpPublishCaptionArchetypeRaw,_tmpPublishDetailLevelRaw,_tmpPublishProductsRaw,_tmpPersonaPrompt,_tmpProductMode,_tmpQuestionnaireNegativeConstraintsRaw,_tmpPreferredLengthRaw,_tmpVoicePresetRaw,_tmpShopCardsRaw,_tmpRemoteId,_tmpSyncedAtMillis,_tmpQuestionnaireSelectionsRaw,_tmpSourceTemplateId);
          } else {
            // A missing id gives null rather than an exception, so callers must handle null, as
            // the @Nullable on call indicates.
            _result = null;
          }
          return _result;
        } finally {
          // Always closes the cursor and returns the pooled query, whether or not a row was found.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns an empty list, meaning this DAO needs no Room type converters, because every column it
   * reads or writes is a string, an integer or a long.
   */
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
