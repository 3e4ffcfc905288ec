/*
 * Stores and reads links and rejects between wishlist POI keys and media ids through Room, over
 * the tables wishlist_photo_links and wishlist_photo_rejects. Each suspending method passes a
 * Callable or lambda plus its continuation to Room's coroutine helpers. Inserts go through two
 * insertion adapters built once in the constructor. Deletes use SQL assembled on each call with
 * one placeholder per media id. bind and reject run the interface's default methods inside one
 * transaction, and the two reads load a whole table into a list.
 */
package com.sysatra.core.database;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WishlistPhotoLinkDao_Impl implements WishlistPhotoLinkDao {
  // Shared by every method; it supplies statement compilation, queries and the transaction calls.
  private final RoomDatabase __db;

  // With INSERT OR REPLACE, an existing row that conflicts on a primary or unique key is removed
  // and the new row is written, so the insert does not fail.
  private final EntityInsertionAdapter<WishlistPhotoLinkEntity> __insertionAdapterOfWishlistPhotoLinkEntity;

  // With INSERT OR IGNORE, a row that conflicts on a key is skipped silently, so an existing
  // reject keeps its original created_at_millis.
  private final EntityInsertionAdapter<WishlistPhotoRejectEntity> __insertionAdapterOfWishlistPhotoRejectEntity;

  public WishlistPhotoLinkDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWishlistPhotoLinkEntity = new EntityInsertionAdapter<WishlistPhotoLinkEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `wishlist_photo_links` (`media_id`,`poi_key`,`poi_display_name`,`created_at_millis`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WishlistPhotoLinkEntity entity) {
        // Bind indexes are 1-based and follow the column list in the INSERT text; changing the
        // order on one side only would put values in the wrong columns.
        statement.bindLong(1, entity.getMediaId());
        statement.bindString(2, entity.getPoiKey());
        statement.bindString(3, entity.getPoiDisplayName());
        statement.bindLong(4, entity.getCreatedAtMillis());
      }
    };
    this.__insertionAdapterOfWishlistPhotoRejectEntity = new EntityInsertionAdapter<WishlistPhotoRejectEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR IGNORE INTO `wishlist_photo_rejects` (`poi_key`,`media_id`,`created_at_millis`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WishlistPhotoRejectEntity entity) {
        // poi_key is bound first here, unlike the links table, to match this statement's column
        // list.
        statement.bindString(1, entity.getPoiKey());
        statement.bindLong(2, entity.getMediaId());
        statement.bindLong(3, entity.getCreatedAtMillis());
      }
    };
  }

  @Override
  public Object upsertLinks(final List<WishlistPhotoLinkEntity> rows,
      final Continuation<? super Unit> $completion) {
    // The explicit transaction makes the batch atomic: if insert throws on any row, endTransaction
    // runs without the success mark and none of the list is kept.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfWishlistPhotoLinkEntity.insert(rows);
          // Only this mark lets endTransaction commit; an exception from insert skips it and the
          // work rolls back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object insertRejects(final List<WishlistPhotoRejectEntity> rows,
      final Continuation<? super Unit> $completion) {
    // Same atomic batch as upsertLinks, but a row that collides with an existing reject is dropped
    // on its own instead of failing the batch.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfWishlistPhotoRejectEntity.insert(rows);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object bind(final String poiKey, final String displayName, final List<Long> mediaIds,
      final long now, final Continuation<? super Unit> $completion) {
    // withTransaction runs the interface's default bind inside one database transaction, so any
    // calls it makes through this DAO commit or roll back together.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> WishlistPhotoLinkDao.super.bind(poiKey, displayName, mediaIds, now, __cont), $completion);
  }

  @Override
  public Object reject(final String poiKey, final List<Long> mediaIds, final long now,
      final Continuation<? super Unit> $completion) {
    // Same transactional wrapping, applied to the default reject.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> WishlistPhotoLinkDao.super.reject(poiKey, mediaIds, now, __cont), $completion);
  }

  @Override
  public Object allLinks(final Continuation<? super List<WishlistPhotoLinkEntity>> $completion) {
    final String _sql = "SELECT * FROM wishlist_photo_links";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal lets a cancelled coroutine abort the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // False: a plain read runs without a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<WishlistPhotoLinkEntity>>() {
      @Override
      @NonNull
      public List<WishlistPhotoLinkEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // SELECT * gives no fixed column order, so columns are found by name; a missing column
          // throws instead of reading the wrong one.
          final int _cursorIndexOfMediaId = CursorUtil.getColumnIndexOrThrow(_cursor, "media_id");
          final int _cursorIndexOfPoiKey = CursorUtil.getColumnIndexOrThrow(_cursor, "poi_key");
          final int _cursorIndexOfPoiDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "poi_display_name");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_millis");
          // Sized to the row count; an empty table gives an empty list, not null.
          final List<WishlistPhotoLinkEntity> _result = new ArrayList<WishlistPhotoLinkEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WishlistPhotoLinkEntity _item;
            final long _item_mediaId;
            _item_mediaId = _cursor.getLong(_cursorIndexOfMediaId);
            final String _item_poiKey;
            _item_poiKey = _cursor.getString(_cursorIndexOfPoiKey);
            final String _item_poiDisplayName;
            _item_poiDisplayName = _cursor.getString(_cursorIndexOfPoiDisplayName);
            final long _item_createdAtMillis;
            _item_createdAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            _item = new WishlistPhotoLinkEntity(_item_mediaId,_item_poiKey,_item_poiDisplayName,_item_createdAtMillis);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed and the pooled query released even when mapping throws, and
          // _statement must not be used after release.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object allRejects(final Continuation<? super List<WishlistPhotoRejectEntity>> $completion) {
    final String _sql = "SELECT * FROM wishlist_photo_rejects";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<WishlistPhotoRejectEntity>>() {
      @Override
      @NonNull
      public List<WishlistPhotoRejectEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Same lookup by name as allLinks; the reject rows carry three columns.
          final int _cursorIndexOfPoiKey = CursorUtil.getColumnIndexOrThrow(_cursor, "poi_key");
          final int _cursorIndexOfMediaId = CursorUtil.getColumnIndexOrThrow(_cursor, "media_id");
          final int _cursorIndexOfCreatedAtMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_millis");
          final List<WishlistPhotoRejectEntity> _result = new ArrayList<WishlistPhotoRejectEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WishlistPhotoRejectEntity _item;
            final String _item_poiKey;
            _item_poiKey = _cursor.getString(_cursorIndexOfPoiKey);
            final long _item_mediaId;
            _item_mediaId = _cursor.getLong(_cursorIndexOfMediaId);
            final long _item_createdAtMillis;
            _item_createdAtMillis = _cursor.getLong(_cursorIndexOfCreatedAtMillis);
            _item = new WishlistPhotoRejectEntity(_item_poiKey,_item_mediaId,_item_createdAtMillis);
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
  public Object deleteRejects(final String poiKey, final List<Long> mediaIds,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM wishlist_photo_rejects WHERE poi_key = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" AND media_id IN (");
        // The IN list gets one placeholder per id, so the SQL text depends on list size: for
        // poiKey "k" and mediaIds [5, 9] it ends in IN (?,?) and binds 1="k", 2=5, 3=9.
        final int _inputSize = mediaIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        _stmt.bindString(_argIndex, poiKey);
        _argIndex = 2;
        // Each Long is unboxed here, so a null element throws NullPointerException before any
        // delete runs.
        for (long _item : mediaIds) {
          _stmt.bindLong(_argIndex, _item);
          _argIndex++;
        }
        // The statement is compiled and bound before the transaction opens; only the execute runs
        // inside it, and its count of deleted rows is discarded.
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteLinks(final String poiKey, final List<Long> mediaIds,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Mirrors deleteRejects on the links table: poiKey always at index 1, ids from index 2
        // onward.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM wishlist_photo_links WHERE poi_key = ");
        _stringBuilder.append("?");
        _stringBuilder.append(" AND media_id IN (");
        final int _inputSize = mediaIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        _stmt.bindString(_argIndex, poiKey);
        _argIndex = 2;
        for (long _item : mediaIds) {
          _stmt.bindLong(_argIndex, _item);
          _argIndex++;
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Empty because every column maps straight to a long or a String, so no type converters are
  // needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
