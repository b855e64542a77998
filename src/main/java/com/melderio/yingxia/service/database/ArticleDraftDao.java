/*
 * Stores article drafts in the article_draft table, one draft per cid, through a lazily created
 * singleton that uses the shared DatabaseHelper. insertOrUpdate3 first queries by cid, then
 * updates the existing row or inserts a new one. Rows are turned into ArticleDraft objects by
 * BeanHelper, and findAll3 lists them by column t in descending order. Exceptions are caught and
 * logged and never reach the caller, who gets null or 0 instead. Once release has run, an instance
 * still held by a caller fails on the null dbHelper inside the try block and returns those same
 * fallback values.
 */
package com.melderio.yingxia.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melderio.yingxia.bean.ArticleDraft;
import com.melderio.yingxia.bean.BeanHelper;
import com.melderio.yingxia.util.CursorUtils;
import com.melderio.yingxia.util.Logger;

import java.util.ArrayList;

public class ArticleDraftDao {
	
	private static ArticleDraftDao INSTANCE = null;
	/**
	 * Static, and overwritten by each new DAO. getInstance also builds a new DAO when only this
	 * field is null.
	 */
	private static DatabaseHelper dbHelper = null;
	private static final String TAG = ArticleDraftDao.class.getSimpleName();
	
	private  ArticleDraftDao(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
	}
	
	/**
	 * 获取单例，实例或数据库帮助类为空时重新创建
	 */
	public static synchronized ArticleDraftDao getInstance(Context context) {
		if (INSTANCE == null || dbHelper == null) {
			INSTANCE = new ArticleDraftDao(context);
		}
		return INSTANCE;
	}

	/**
	 * 释放单例和数据库帮助类的引用
	 */
	public static synchronized void release() {
		if (INSTANCE != null || dbHelper != null) {
			INSTANCE = null;
			dbHelper = null;
		}
	}
	
	/**
	 * The check and the write run under this instance's lock and are not a single SQL statement,
	 * so writers outside this DAO can still interleave. A duplicate cid makes update change every
	 * matching row. A ContentValues with no cid leads to a null selection argument, which fails
	 * and is only logged.
	 */
	public synchronized void insertOrUpdate3(ArticleDraft articleDraft){
		Logger.debug(TAG, "insertOrUpdate(ArticleDraft articleDraft)开始执行");
		Cursor cursor = null;
		try {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			ContentValues cv = BeanHelper.toContentValues(articleDraft);
			String cid = cv.getAsString("cid");
			cursor = database.query("article_draft", null, "cid = ?", new String[]{cid}, null, null, null);
			if (CursorUtils.hasRows(cursor)) {
				database.update("article_draft", cv, "cid = ?", new String[]{cid});
			} else {
				database.insert("article_draft", null, cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		Logger.debug(TAG, "insertOrUpdate(ArticleDraft articleDraft)" + e.toString());
		} finally{
			CursorUtils.close(cursor);
			Logger.debug(TAG, "insertOrUpdate(ArticleDraft articleDraft)结束执行");
		}
	}
	
	/**
	 * Binds cid as text, so for example 7 becomes "7", and returns the number of rows deleted. A
	 * result of 0 covers both no match and a caught error.
	 */
	public synchronized int delete3( long cid) {
		Logger.debug(TAG, "delete(long cid)开始执行");
		try {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			return database.delete("article_draft",  "cid = ?", new String[]{String.valueOf(cid)});
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug(TAG, "delete(long cid)" + e.toString());
		} finally{
			Logger.debug(TAG, "delete(long cid)结束执行");
		}
		return 0;
	}
	
	public synchronized ArticleDraft find3(long cid) {
		Logger.debug(TAG, "find(long cid)开始执行");
		Cursor cursor = null;
		try {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			cursor = database.query("article_draft", null, "cid = ?", new String[]{String.valueOf(cid)}, null, null, null);
			// moveToNext moves the cursor from before the first row onto it. Any further matching
			// rows are ignored.
			if (CursorUtils.hasRows(cursor) && cursor.moveToNext()) {
				ArticleDraft articleDraft = BeanHelper.cursorToArticleDraft(cursor);
				return articleDraft;
			}else{
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug(TAG, "find(long cid)" + e.toString());
		} finally {
			CursorUtils.close(cursor);
			Logger.debug(TAG, "find(long cid)结束执行");
		}
		return null;
	}
	
	/**
	 * Gives null for an empty table, not an empty list. Otherwise the drafts come back sorted by
	 * column t in descending order.
	 */
	public synchronized ArrayList<ArticleDraft> findAll3() {
		Logger.debug(TAG, "findAll()开始执行");
		Cursor cursor = null;
		ArrayList<ArticleDraft> list = null;
		try {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			cursor = database.query("article_draft", null, null, null, null, null,"t" + " DESC");
			if (CursorUtils.hasRows(cursor)) {
				list = new ArrayList<ArticleDraft>();
				while (cursor.moveToNext()) {
					ArticleDraft articleDraft = BeanHelper.cursorToArticleDraft(cursor);
					list.add(articleDraft);
				}
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug(TAG, "findAll()" + e.toString());
		} finally {
			CursorUtils.close(cursor);
			Logger.debug(TAG, "findAll()结束执行");
		}
		//出错时返回已读取的部分
		return list;
	}

}
