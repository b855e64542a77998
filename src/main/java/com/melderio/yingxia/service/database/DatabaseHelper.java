/*
 * Creates and versions the per-user SQLite database that holds cached user profiles, chat feeds
 * and answer and article drafts. One helper per process is kept in a static field and built lazily
 * by getInstance, with the file named after the logged-in user's uid, so no helper exists until a
 * uid is stored. onCreate builds all four tables from SQL strings, and onUpgrade drops and
 * rebuilds them whenever the schema version changes. destroy and closeDatabase let callers drop
 * the shared reference or release its connection around account changes.
 */
package com.melderio.yingxia.service.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.util.Logger;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();
    /**
     * Changing this number makes SQLiteOpenHelper call onUpgrade on the next open, which deletes
     * every stored row in all four tables, so raise it only when losing the cached data is
     * acceptable.
     */
    private static final int DB_VERSION = 31; //数据库版本 
    /**
     * Shared by every caller and guarded by the class lock in the synchronized static methods; it
     * stays null while no uid is stored.
     */
    private static DatabaseHelper instance;

    /**
     * Table names are public so the DAO classes build their queries from the same strings that
     * onCreate and onUpgrade use.
     */
    public static final String userInfoTable = "user_info";
    public static final String userFeedTable = "user_feed";
    public static final String answerDraftTable = "answer_draft";
    public static final String articleDraftTable = "article_draft";

    private DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, null, version);
        Logger.debug(TAG, "DBOpenHelper(Context context, String name, CursorFactory factory, int version)");
    }

    private DatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
        Logger.debug(TAG, "DBOpenHelper(Context context, String name, int version)");
    }

    /**
     * Every helper built through getInstance goes through this constructor and so opens at
     * DB_VERSION.
     */
    private DatabaseHelper(Context context, String name) {
        this(context, name, DB_VERSION);
        Logger.debug(TAG, "DBOpenHelper(Context context, String name)");
    }

    /**
     * Returns the existing helper when one is set; otherwise it builds one only if a non-empty uid
     * is stored, so callers must handle a null result before login.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        Logger.debug(TAG, "getInstance(Context context)");

        if (instance == null) {
            // 数据库文件以当前用户的uid命名
            String userId = AuthStorage.getUid(context);
            if (!TextUtils.isEmpty(userId)) {
                // The application context keeps the long-lived singleton from holding a
                // shorter-lived context; a uid of "1024" opens the file "1024.db", giving each
                // account its own database.
                instance = new DatabaseHelper(context.getApplicationContext(), userId  + ".db");
            }
        }

        return instance;
    }

    /**
     * Only clears the shared reference, so the next getInstance reads the uid again and may open a
     * different user's file.
     */
    public static synchronized void destroy() {
        if (instance != null) {
            instance = null;
            Logger.debug(TAG, "doDestory()");
        }
    }

    /**
     * Leaves the reference in place; SQLiteOpenHelper opens the database again on the next
     * getWritableDatabase or getReadableDatabase call, and any close failure is logged rather than
     * thrown.
     */
    public static synchronized void closeDatabase(){
        Logger.debug(TAG, "doCloseDatabase()开始执行");
        if (instance != null) {
            try {
                instance.close();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug(TAG, "doCloseDatabase()" + e.toString());
            }
        }
        Logger.debug(TAG, "doCloseDatabase()结束执行");
    }

    /**
     * Runs once when the file is first created, building the tables as four separate statements.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.debug(TAG, "onCreate(SQLiteDatabase db)开始执行");

        // SQLite maps int(11) and tinyint to INTEGER affinity and varchar or text to TEXT and does
        // not enforce the declared lengths, so the sizes here are not limits.
        StringBuilder userTableBuffer = new StringBuilder();
        userTableBuffer.append("CREATE TABLE").append(" ");
        userTableBuffer.append(userInfoTable).append("(");
        userTableBuffer.append("uid int(11) NOT NULL,");//用户ID
        userTableBuffer.append("name varchar(32) NOT NULL,");//用户名称
        userTableBuffer.append("note varchar(128) DEFAULT NULL,");//简介
        userTableBuffer.append("intro text DEFAULT NULL,");//介绍
        userTableBuffer.append("intro_imgs text DEFAULT NULL,");
        userTableBuffer.append("head_img varchar(256) DEFAULT NULL,");//头像
        userTableBuffer.append("sex tinyint(4) DEFAULT 0,");//性别
        userTableBuffer.append("level int(11) NOT NULL DEFAULT 1,");//用户等级
        userTableBuffer.append("point int(11) NOT NULL DEFAULT 0,");//用户积分
        userTableBuffer.append("company varchar(128) DEFAULT NULL,");//公司名称
        userTableBuffer.append("position varchar(128) DEFAULT NULL,");//公司职位
        userTableBuffer.append("phone_country varchar(6) DEFAULT '86',");//手机区号
        userTableBuffer.append("phone varchar(11) DEFAULT NULL,");//用户手机号码
        userTableBuffer.append("count_question int(11) NOT NULL DEFAULT 0,");//问题的总数量
        userTableBuffer.append("count_topic int(11) NOT NULL DEFAULT 0,");//专题的总数量
        userTableBuffer.append("count_community int(11) NOT NULL DEFAULT 0,");//圈子的总数量
        userTableBuffer.append("wx_openid varchar(128) DEFAULT NULL,");//微信openid
        userTableBuffer.append("wx_unionid varchar(128) DEFAULT NULL,");//微信unionid
        // uid is the key, so each user has at most one profile row; the DAO updates an existing
        // row by uid instead of inserting a second one.
        userTableBuffer.append("PRIMARY KEY (uid)");
        userTableBuffer.append(")");

        StringBuilder userFeedTableBuffer = new StringBuilder();
        userFeedTableBuffer.append("CREATE TABLE").append(" ");
        userFeedTableBuffer.append(userFeedTable).append("(");
        userFeedTableBuffer.append("uid int(11) NOT NULL,");//用户ID
        userFeedTableBuffer.append("feed_type text NOT NULL,");//会话类型
        userFeedTableBuffer.append("feed_id int(11) NOT NULL,");//单聊时为对方的uid
        userFeedTableBuffer.append("channel_id text NOT NULL,");//当前会话的channel
        userFeedTableBuffer.append("latest_message text,");//feed的最后一条消息
        userFeedTableBuffer.append("latest_message_sender int(11) NOT NULL,");//发送最后一条消息的用户id
        userFeedTableBuffer.append("t_latest_message int(11) NOT NULL,");//最后一条消息的发送时间
        userFeedTableBuffer.append("count_new int(11) NOT NULL DEFAULT 0,");//feed的新消息数量
        // The composite key allows one feed per uid, feed_type and feed_id;
        // UserFeedDao.insertOrUpdate matches on these three columns.
        userFeedTableBuffer.append("PRIMARY KEY (uid, feed_type, feed_id)");
        userFeedTableBuffer.append(")");

        StringBuilder answerDraftTableBuffer = new StringBuilder();//answerDraftTable
        answerDraftTableBuffer.append("CREATE TABLE").append(" ");
        answerDraftTableBuffer.append(answerDraftTable).append("(");
        // question_id is the key, so each question keeps at most one answer draft.
        answerDraftTableBuffer.append("question_id int(11) PRIMARY KEY NOT NULL,");//问题ID,主键ID，唯一值；
        answerDraftTableBuffer.append("question_title  varchar(32) NOT NULL,");//标题内容;
        answerDraftTableBuffer.append("content text NOT NULL,");//回答草稿内容;
        answerDraftTableBuffer.append("imgs text DEFAULT NULL,");//图片资源;
        answerDraftTableBuffer.append("video text DEFAULT NULL,");//视频资源;
        answerDraftTableBuffer.append("files text DEFAULT NULL,");//文件资源;
        answerDraftTableBuffer.append("t int(11) NOT NULL");//时间;
        answerDraftTableBuffer.append(")");

        StringBuilder articleDraftTableBuffer = new StringBuilder();//articleDraftTable;
        articleDraftTableBuffer.append("CREATE TABLE").append(" ");
        articleDraftTableBuffer.append(articleDraftTable).append("(");
        // cid is the key, so each cid keeps at most one article draft.
        articleDraftTableBuffer.append("cid int(11) PRIMARY KEY NOT NULL,");//主键ID，唯一值;
        articleDraftTableBuffer.append("cname  varchar(32) NOT NULL,");
        articleDraftTableBuffer.append("content text NOT NULL,");//草稿内容;
        articleDraftTableBuffer.append("imgs text DEFAULT NULL,");//图片资源;
        articleDraftTableBuffer.append("video text DEFAULT NULL,");//视频资源;
        articleDraftTableBuffer.append("topics text DEFAULT NULL,");
        articleDraftTableBuffer.append("t int(11) NOT NULL");//时间;
        articleDraftTableBuffer.append(")");

        // Statements run in this order; if one fails, the later tables are not created, the tables
        // made before it remain, and the exception is only logged.
        try {
            db.execSQL(userTableBuffer.toString());
            db.execSQL(userFeedTableBuffer.toString());
            db.execSQL(answerDraftTableBuffer.toString());
            db.execSQL(articleDraftTableBuffer.toString());
            Logger.debug(TAG, "onCreate(SQLiteDatabase db)结束执行");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(TAG, "onCreate(SQLiteDatabase db)" + e.toString());
        }

    }

    /**
     * Ignores both version numbers: any version change drops all four tables and rebuilds them
     * empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.debug(TAG, "onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)开始执行");
        try {
            // IF EXISTS lets the drops succeed even when an earlier onCreate stopped before
            // creating some tables.
            db.execSQL("DROP TABLE IF EXISTS " + userInfoTable);
            db.execSQL("DROP TABLE IF EXISTS " + userFeedTable);
            db.execSQL("DROP TABLE IF EXISTS " + answerDraftTable);
            db.execSQL("DROP TABLE IF EXISTS " + articleDraftTable);

            // Rebuilds through the same code path as a fresh install so both give the same schema.
            onCreate(db);
            Logger.debug(TAG, "onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)结束执行");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(TAG, "onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)" + e.toString());
        }
    }

}
