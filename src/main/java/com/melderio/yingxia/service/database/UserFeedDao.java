/*
 * Reads and writes chat feed rows in user_feed and the friend profiles stored with them in
 * user_info, through the helper returned by DatabaseHelper.getInstance. Write methods save a feed
 * and then its friend, matching existing rows by key with a query and choosing update or insert
 * from the result; the list version does this inside one transaction. Reads return feeds of one
 * type newest first with friend profiles attached for chat_friend feeds, or the summed unread
 * count. Every public method is synchronized on the single instance and logs and swallows
 * exceptions, returning a default value instead.
 */
package com.melderio.yingxia.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melderio.yingxia.bean.BeanHelper;
import com.melderio.yingxia.bean.UserFeed;
import com.melderio.yingxia.bean.UserInfoSimple;
import com.melderio.yingxia.util.CollectionUtils;
import com.melderio.yingxia.util.CursorUtils;
import com.melderio.yingxia.util.Logger;

import java.util.ArrayList;

/**
 * 聊天会话相关的数据库操作类：user_feed表与user_info表操作
 */
public class UserFeedDao {

    private static final String TAG = UserFeedDao.class.getSimpleName();

    /**
     * 数据库辅助类实例
     */
    private static DatabaseHelper dbHelper = null;
    private static UserFeedDao instance = null;

    /**
     * Takes whatever DatabaseHelper.getInstance returns, including null before login.
     */
    private UserFeedDao(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Rebuilds the instance whenever the helper is still null, so a call after login gets a
     * working DAO even if an earlier call came before a uid existed.
     */
    public static synchronized UserFeedDao getInstance(Context context) {
        if (instance == null || dbHelper == null) {
            instance = new UserFeedDao(context);
        }
        return instance;
    }

    /**
     * Clears both fields so the next getInstance fetches the helper again, for example after
     * DatabaseHelper.destroy has switched to another user's file.
     */
    public static synchronized void destroy() {
        if (instance != null || dbHelper != null) {
            instance = null;
            dbHelper = null;
        }
    }

    /**
     * 插入一条用户会话表数据以及用户数据
     */
    public synchronized void insert(UserFeed userFeed) {
        Logger.debug(TAG, "insert(UserFeed userFeed)开始执行");

        Cursor c = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            //插入user_feed
            ContentValues valuesFeed = BeanHelper.toContentValues(userFeed);
            // Inserts without checking the key; an existing uid, feed_type and feed_id makes
            // SQLiteDatabase.insert return -1 and the stored feed stays unchanged, so
            // insertOrUpdate fits feeds that may already exist.
            db.insert(DatabaseHelper.userFeedTable, null, valuesFeed);

            //存入或更新user_info;
            UserInfoSimple userInfo = userFeed.getFriend();
            if (userInfo != null) {
                ContentValues valuesUser = BeanHelper.toContentValues(userInfo);
                // The existence query picks update or insert so the friend's profile is refreshed
                // by uid rather than duplicated.
                c = db.query(DatabaseHelper.userInfoTable, null, "uid = ?", new String[]{valuesUser.getAsString("uid")}, null, null, null);
                if (CursorUtils.hasRows(c)) {
                    db.update(DatabaseHelper.userInfoTable, valuesUser, "uid = ?", new String[]{valuesUser.getAsString("uid")});
                } else {
                    db.insert(DatabaseHelper.userInfoTable, null, valuesUser);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(TAG, "insert(UserFeed userFeed)" + e.toString());
        } finally {
            // Runs on success and on failure, so the cursor is released even when a write throws.
            CursorUtils.close(c);
            Logger.debug(TAG, "insert(UserFeed userFeed)结束执行");
        }
    }


    /**
     * 插入一条用户会话表数据以及用户数据
     * <p/>
     * 若uid、feed_type、feed_id对应的数据已经存在，则会更新
     */
    public synchronized void insertOrUpdate(UserFeed userFeed) {
        Logger.debug(TAG, "insertOrUpdate(UserFeed userFeed)开始执行");

        Cursor cFeed = null;
        Cursor cUser = null;

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            //插入user_feed
            ContentValues valuesFeed = BeanHelper.toContentValues(userFeed);
            long uid = userFeed.getUid();
            String feedType = userFeed.getFeed_type();
            long feedId = userFeed.getFeed_id();

            // Matches the full primary key; for uid 7, feed_type "chat_friend" and feed_id 42 the
            // row is overwritten in place if present, otherwise a new row is added.
            cFeed = db.query(DatabaseHelper.userFeedTable, null, "uid = ? AND feed_type = ? AND feed_id = ?", new String[]{String.valueOf(uid), feedType, String.valueOf(feedId)}, null, null, null);
            if (CursorUtils.hasRows(cFeed)) {
                db.update(DatabaseHelper.userFeedTable, valuesFeed, "uid = ? AND feed_type = ? AND feed_id = ?", new String[]{String.valueOf(uid), feedType, String.valueOf(feedId)});
            } else {
                db.insert(DatabaseHelper.userFeedTable, null, valuesFeed);
            }

            //存入或更新user_info;
            UserInfoSimple userInfo = userFeed.getFriend();
            if (userInfo != null) {
                ContentValues valuesUser = BeanHelper.toContentValues(userInfo);
                cUser = db.query(DatabaseHelper.userInfoTable, null, "uid = ?", new String[]{valuesUser.getAsString("uid")}, null, null, null);
                if (CursorUtils.hasRows(cUser)) {
                    db.update(DatabaseHelper.userInfoTable, valuesUser, "uid = ?", new String[]{valuesUser.getAsString("uid")});
                } else {
                    db.insert(DatabaseHelper.userInfoTable, null, valuesUser);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(TAG, "insertOrUpdate(UserFeed userFeed)" + e.toString());
        } finally {
            CursorUtils.close(cFeed);
            CursorUtils.close(cUser);
            Logger.debug(TAG, "insertOrUpdate(UserFeed userFeed)结束执行");
        }
    }

    /**
     * 在一个事务中插入一组用户会话表数据以及用户数据
     * <p/>
     * 若uid、feed_type、feed_id对应的数据已经存在，则会更新
     */
    public synchronized void insertOrUpdateAll(ArrayList<UserFeed> userFeedList) {
        // The whole list is one unit: either every feed and friend row is written or, after any
        // exception, none is.
        Logger.debug(TAG, "insertOrUpdate(ArrayList<UserFeed> userFeedList)开始执行");
        // A null or empty list returns at once, with no database access and no transaction.
        if (!CollectionUtils.isEmpty(userFeedList)) {
            Cursor cFeed = null;
            Cursor cUser = null;
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                // Besides making the batch atomic, one transaction for all rows avoids a separate
                // commit per write.
                db.beginTransaction();

                for (UserFeed userFeed : userFeedList) {
                    //插入user_feed
                    ContentValues valuesFeed = BeanHelper.toContentValues(userFeed);
                    long uid = userFeed.getUid();
                    String feedType = userFeed.getFeed_type();
                    long feedId = userFeed.getFeed_id();
                    // The previous iteration's cursor is closed before the variable is reused, so
                    // each cursor is released before the next query opens.
                    CursorUtils.close(cFeed);
                    // Only existence matters here, so a single column is fetched.
                    cFeed = db.query(DatabaseHelper.userFeedTable, new String[]{"channel_id"}, "uid = ? AND feed_type = ? AND feed_id = ?", new String[]{String.valueOf(uid), feedType, String.valueOf(feedId)}, null, null, null);
                    if (CursorUtils.hasRows(cFeed)) {
                        db.update(DatabaseHelper.userFeedTable, valuesFeed, "uid = ? AND feed_type = ? AND feed_id = ?", new String[]{String.valueOf(uid), feedType, String.valueOf(feedId)});
                    } else {
                        db.insert(DatabaseHelper.userFeedTable, null, valuesFeed);
                    }

                    //存入或更新user_info;
                    UserInfoSimple userInfo = userFeed.getFriend();
                    if (userInfo != null) {
                        ContentValues valuesUser = BeanHelper.toContentValues(userInfo);
                        CursorUtils.close(cUser);
                        cUser = db.query(DatabaseHelper.userInfoTable, null, "uid = ?", new String[]{valuesUser.getAsString("uid")}, null, null, null);
                        if (CursorUtils.hasRows(cUser)) {
                            db.update(DatabaseHelper.userInfoTable, valuesUser, "uid = ?", new String[]{valuesUser.getAsString("uid")});
                        } else {
                            db.insert(DatabaseHelper.userInfoTable, null, valuesUser);
                        }
                    }
                }
                // Reached only when every item succeeded; if the loop throws, endTransaction below
                // rolls back all writes, so a failure on the 7th of 10 feeds also discards the
                // first 6.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug(TAG, "insertOrUpdate(ArrayList<UserFeed> userFeedList)" + e.toString());
            } finally {
                // db is null only when getWritableDatabase failed, in which case no transaction
                // was begun and none must be ended.
                if (db != null) {
                    db.endTransaction();
                }
                CursorUtils.close(cFeed);
                CursorUtils.close(cUser);
                Logger.debug(TAG, "insertOrUpdate(ArrayList<UserFeed> userFeedList)结束执行");
            }
        }
    }

    /**
     * 更新user_feed表中channel_id对应的会话记录
     */
    public synchronized int update(ContentValues values) {
        Logger.debug(TAG, "update(ContentValues values)开始执行");
        int result = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Uses the channel_id inside values both to find the row and as its new value; returns
            // the number of rows changed, or 0 when nothing matched or the update failed.
            result = db.update(DatabaseHelper.userFeedTable, values, "channel_id = ?", new String[]{values.getAsString("channel_id")});
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(TAG, "update(ContentValues values)" + e.toString());
        } finally {
            Logger.debug(TAG, "update(ContentValues values)结束执行");
        }

        return result;
    }

    /**
     * 根据channel_id删除用户会话对象
     */
    public synchronized int delete(String channel_id) {
        Logger.debug(TAG, "delete(String channel_id)开始执行");
        int result = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Removes every feed row with this channel; the friend's user_info row is kept.
            // Returns the number of deleted rows, 0 on failure.
            result = db.delete(DatabaseHelper.userFeedTable, "channel_id = ?", new String[]{channel_id});
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(TAG, "delete(String channel_id)" + e.toString());
        } finally {
            Logger.debug(TAG, "delete(String channel_id)结束执行");
        }

        return result;
    }


    /**
     * 查询指定类型的会话列表，单聊会话附带用户信息
     */
    public synchronized ArrayList<UserFeed> find(String feedType) {
        Logger.debug(TAG, "find()开始执行");
        ArrayList<UserFeed> userFeeds = null;
        Cursor cursorFeed = null;
        Cursor cursorUser = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Sorted by t_latest_message descending so the feed with the latest message comes
            // first.
            cursorFeed = db.query(DatabaseHelper.userFeedTable, null, "feed_type = ?", new String[]{feedType}, null, null, "t_latest_message DESC");
            if (CursorUtils.hasRows(cursorFeed)) {
                userFeeds = new ArrayList<>();
                while (cursorFeed.moveToNext()) {
                    UserFeed userFeed = BeanHelper.cursorToUserFeed(cursorFeed);
                    // Only chat_friend feeds get a profile, looked up by feed_id as the friend's
                    // uid; a feed with no matching user_info row is still returned without a
                    // friend.
                    if (feedType.equals("chat_friend")) {
                        // Closes the cursor from the previous feed before querying for the next
                        // one.
                        CursorUtils.close(cursorUser);
                        cursorUser = db.query(DatabaseHelper.userInfoTable, null, "uid = ?", new String[]{String.valueOf(userFeed.getFeed_id())}, null, null, null);
                        if (CursorUtils.hasRows(cursorUser) && cursorUser.moveToNext()) {
                            userFeed.setFriend(BeanHelper.cursorToUserInfoSimple(cursorUser));
                        }
                    }
                    userFeeds.add(userFeed);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(TAG, "find()" + e.toString());
        } finally {
            CursorUtils.close(cursorFeed);
            CursorUtils.close(cursorUser);
            Logger.debug(TAG, "find()结束执行");
        }

        // Returns null, not an empty list, when no feed of this type exists or the query fails, so
        // callers must check for null.
        return userFeeds;
    }


    /**
     * 统计指定类型所有会话的未读消息数量
     */
    public synchronized long findAllNewCount(String feedType) {
        Logger.debug(TAG, "findAllNewCount(String feedType)开始执行");
        Cursor c = null;
        long result = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Only rows with a positive count are fetched; for feeds holding 3, 0 and 2 new
            // messages the result is 5, and it is 0 when none match or the query fails.
            c = db.query(DatabaseHelper.userFeedTable, new String[]{"count_new"}, "feed_type = ? AND count_new > 0", new String[]{feedType}, null, null, null);
            if (CursorUtils.hasRows(c)) {
                while (c.moveToNext()) {
                    result += c.getLong(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(TAG, "findAllNewCount(String feedType)" + e.toString());
        } finally {
            CursorUtils.close(c);
            Logger.debug(TAG, "findAllNewCount(String feedType)结束执行");
        }

        return result;
    }

}
