/*
 * Stores and reads UserInfo rows in the SQLite table "user_info", keyed by the uid column, through
 * one shared instance that holds a DatabaseHelper. Writes turn a UserInfo into ContentValues with
 * BeanHelper, look for a row with the same uid, and then update that row or insert a new one.
 * Reads query by uid and map the first row through BeanHelper. Every public method is synchronized
 * on the instance, and any exception is caught and logged, so callers get 0 or null back instead
 * of an error.
 */
package com.melderio.yingxia.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melderio.yingxia.bean.BeanHelper;
import com.melderio.yingxia.bean.UserInfo;
import com.melderio.yingxia.bean.UserInfoSimple;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.CursorUtils;
import com.melderio.yingxia.util.Logger;

import java.util.ArrayList;

public class UserInfoDao {
    private static final String TAG = UserInfoDao.class.getSimpleName();
    /**
     * Both static fields are set together: the constructor fills dbHelper, and getInstance stores
     * the new object in instance.
     */
    private static UserInfoDao instance = null;
    private static DatabaseHelper dbHelper = null;

    private UserInfoDao(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
    }

    public static synchronized UserInfoDao getInstance(Context context) {
        // The dao is rebuilt when either reference is null, which covers the first call and any
        // call after clearInstance.
        if (instance == null || dbHelper == null) {
            instance = new UserInfoDao(context);
        }
        return instance;
    }

    /**
     * Drops both references so that the next getInstance builds a new dao and asks DatabaseHelper
     * for its instance again.
     */
    public static synchronized void clearInstance() {
        if (instance != null || dbHelper != null) {
            instance = null;
            dbHelper = null;
        }
    }

    /**
     * 新增或更新
     */
    public synchronized void insertOrUpdate(UserInfo userInfo) {
        Logger.debug(TAG, "insertOrUpdate(UserInfo userInfo)开始执行");
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = dbHelper.getWritableDatabase();
            ContentValues values = BeanHelper.toContentValues(userInfo);
            // The update-or-insert choice depends on this lookup, so the uid taken from the
            // converted values must identify the row. A uid with no match leads to an insert.
            cursor = database.query("user_info", null, "uid = ?", new String[]{values.getAsString("uid")}, null, null, null);
            if (CursorUtils.hasRows(cursor)) {
                database.update("user_info", values, "uid = ?", new String[]{values.getAsString("uid")});
            } else {
                database.insert("user_info", null, values);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.debug(TAG, "insertOrUpdate(UserInfo userInfo)" + exception.toString());
        } finally {
            // The cursor is closed here whether or not the query or the write threw.
            CursorUtils.close(cursor);
            Logger.debug(TAG, "insertOrUpdate(UserInfo userInfo)结束执行");
        }
    }

    /**
     * 新增或更新
     */
    public synchronized void insertOrUpdateAll(ArrayList<UserInfo> userInfoList) {
        Logger.debug(TAG, "insertOrUpdate(ArrayList<UserInfo> userInfoList)开始执行");
        // A null or empty list writes nothing and returns before the try, so the closing log line
        // is never written.
        if (CollectionUtils.isEmpty(userInfoList)) return;

        Cursor cursor = null;
        SQLiteDatabase database = null;
        try {
            database = dbHelper.getWritableDatabase();
            // All rows are written in one transaction. If any conversion, query or write throws,
            // setTransactionSuccessful is skipped and endTransaction rolls back the whole batch.
            database.beginTransaction();
            for (UserInfo userInfo : userInfoList) {
                ContentValues values = BeanHelper.toContentValues(userInfo);
                // Close the cursor of the previous iteration before querying again
                CursorUtils.close(cursor);
                cursor = database.query("user_info", null, "uid = ?", new String[]{values.getAsString("uid")}, null, null, null);
                if (CursorUtils.hasRows(cursor)) {
                    database.update("user_info", values, "uid = ?", new String[]{values.getAsString("uid")});
                } else {
                    database.insert("user_info", null, values);
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.debug(TAG, "insertOrUpdate(ArrayList<UserInfo> userInfoList)" + exception.toString());
        } finally {
            // database stays null if getWritableDatabase threw, and in that case no transaction
            // was ever begun.
            if (database != null) database.endTransaction();
            // Closes the cursor from the last loop pass, since the loop only closes each cursor
            // when the next one is opened.
            CursorUtils.close(cursor);
            Logger.debug(TAG, "insertOrUpdate(ArrayList<UserInfo> userInfoList)结束执行");
        }
    }

    /**
     * update
     */
    public synchronized int updateValues(ContentValues values) {
        Logger.debug(TAG, "update(ContentValues values)开始执行");
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            // The values must carry a uid, because it is both the match key and one of the columns
            // written. The result is the number of rows changed, which is 0 when no row has that
            // uid.
            return database.update("user_info", values, "uid = ?", new String[]{values.getAsString("uid")});
        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.debug(TAG, "update(ContentValues values)" + exception.toString());
        } finally {
            Logger.debug(TAG, "update(ContentValues values)结束执行");
        }
        // Reached only when an exception was caught, so a failed update also reports 0.
        return 0;
    }

    /**
     * update
     */
    public synchronized int update(UserInfo userInfo) {
        Logger.debug(TAG, "update(UserInfo userInfo)开始执行");
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            ContentValues values = BeanHelper.toContentValues(userInfo);
            // This only updates; a UserInfo whose uid is not stored yet changes nothing and
            // returns 0.
            return database.update("user_info", values, "uid = ?", new String[]{values.getAsString("uid")});
        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.debug(TAG, "update(UserInfo userInfo)" + exception.toString());
        } finally {
            Logger.debug(TAG, "update(UserInfo userInfo)结束执行");
        }
        return 0;
    }

    /**
     * 根据uid查找
     */
    public synchronized UserInfo findByUid(long uid) {
        Logger.debug(TAG, "find(long uid)开始执行");
        Cursor cursor = null;
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            cursor = database.query("user_info", null, "uid = ?", new String[]{String.valueOf(uid)}, null, null, null);
            // moveToNext moves the cursor onto the first matching row, so if several rows share
            // the uid, only the first is mapped.
            return CursorUtils.hasRows(cursor) && cursor.moveToNext() ? BeanHelper.cursorToUserInfo(cursor) : null;
        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.debug(TAG, "find(long uid)" + exception.toString());
        } finally {
            CursorUtils.close(cursor);
            Logger.debug(TAG, "find(long uid)结束执行");
        }
        return null;
    }

    /**
     * 根据id查找userInfoSimple
     */
    public synchronized UserInfoSimple findSimpleByUid(long id) {
        Logger.debug(TAG, "findUserInfoSimple(long id)开始执行");
        Cursor cursor = null;
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            cursor = database.query("user_info", null, "uid = ?", new String[]{String.valueOf(id)}, null, null, null);
            // For an empty result, moveToNext returns false and the method returns null.
            return cursor.moveToNext() ? BeanHelper.cursorToUserInfoSimple(cursor) : null;
        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.debug(TAG, "findUserInfoSimple(long uid)" + exception.toString());
        } finally {
            CursorUtils.close(cursor);
            Logger.debug(TAG, "findUserInfoSimple(long uid)结束执行");
        }
        return null;
    }

    /**
     * 根据id查找level
     */
    public synchronized long findLevel(long id) {
        Logger.debug(TAG, "long findLevel(long uid)开始执行");
        Cursor cursor = null;
        try {
            SQLiteDatabase database = dbHelper.getWritableDatabase();
            // The projection holds only "level", so that value is column 0 of the cursor.
            cursor = database.query("user_info", new String[]{"level"}, "uid = ?", new String[]{String.valueOf(id)}, null, null, null);
            // A missing uid and a stored level of 0 both return 0. For example, findLevel(42)
            // gives 0 either way.
            return cursor.moveToNext() ? cursor.getLong(0) : 0;
        } catch (Exception exception) {
            exception.printStackTrace();
            Logger.debug(TAG, "findLevel(long uid)" + exception.toString());
        } finally {
            CursorUtils.close(cursor);
            Logger.debug(TAG, "findLevel(long uid)结束执行");
        }
        return 0;
    }
}
