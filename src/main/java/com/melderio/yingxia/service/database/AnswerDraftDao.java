/*
 * Stores answer drafts in the answer_draft table, one draft per question_id, through a lazily
 * created singleton that reaches SQLite via the shared DatabaseHelper. Saving is an upsert: a
 * query by question_id decides whether to update or insert. Reads map rows through BeanHelper, and
 * findAll2 sorts by column t in descending order. Every method catches its exceptions and logs
 * them, returning null or 0 instead, so a failed call looks the same as an empty result. After
 * release, a stale instance hits a NullPointerException on dbHelper inside the try block, so it
 * quietly returns null or 0.
 */
package com.melderio.yingxia.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melderio.yingxia.bean.AnswerDraft;
import com.melderio.yingxia.bean.BeanHelper;
import com.melderio.yingxia.util.CursorUtils;
import com.melderio.yingxia.util.Logger;

import java.util.ArrayList;

public class AnswerDraftDao {
	
	private static AnswerDraftDao INSTANCE = null;
	/**
	 * Static, and replaced on every constructor call. getInstance rebuilds the DAO whenever this
	 * field is null, even if INSTANCE still exists.
	 */
	private static DatabaseHelper dbHelper = null;
	private static final String TAG = AnswerDraftDao.class.getSimpleName();
	
	private  AnswerDraftDao(Context context) {
		dbHelper = DatabaseHelper.getInstance(context);
	}
	
	/**
	 * 获取单例，实例或数据库帮助类为空时重新创建
	 */
	public static synchronized AnswerDraftDao getInstance(Context context) {
		if (INSTANCE == null || dbHelper == null) {
			INSTANCE = new AnswerDraftDao(context);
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
	 * Runs the query and then the update or insert under this instance's lock, which only
	 * serializes callers of this DAO. If several rows share the question_id, update rewrites all
	 * of them. Failures, including a null question_id bound as a selection argument, are only
	 * logged.
	 */
	public synchronized void insertOrUpdate2(AnswerDraft answerDraft){
		Logger.debug(TAG, "insertOrUpdate(AnswerDraft answerDraft)开始执行");
		Cursor cursor = null;
		try {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			ContentValues cv = BeanHelper.toContentValues(answerDraft);
			String question_id = cv.getAsString("question_id");
			cursor = database.query("answer_draft", null, "question_id = ?", new String[]{question_id}, null, null, null);
			if (CursorUtils.hasRows(cursor)) {
				database.update("answer_draft", cv, "question_id = ?", new String[]{question_id});
			} else {
				database.insert("answer_draft", null, cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		Logger.debug(TAG, "insertOrUpdate(AnswerDraft answerDraft)" + e.toString());
		} finally{
			CursorUtils.close(cursor);
			Logger.debug(TAG, "insertOrUpdate(AnswerDraft answerDraft)结束执行");
		}
	}
	
	/**
	 * Returns the number of rows removed. For example, questionId 42 is bound as "42", and one
	 * saved draft gives 1. A result of 0 means either that nothing matched or that an error was
	 * caught.
	 */
	public synchronized int delete2( long questionId) {
		Logger.debug(TAG, "delete(long questionId)开始执行");
		try {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			return database.delete("answer_draft",  "question_id = ?", new String[]{String.valueOf(questionId)});
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug(TAG, "delete(long questionId)" + e.toString());
		} finally{
			Logger.debug(TAG, "delete(long questionId)结束执行");
		}
		return 0;
	}
	
	public synchronized AnswerDraft find2(long questionId) {
		Logger.debug(TAG, "find(long questionId)开始执行");
		Cursor cursor = null;
		try {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			cursor = database.query("answer_draft", null, "question_id = ?", new String[]{String.valueOf(questionId)}, null, null, null);
			// The cursor starts before the first row, so moveToNext lands on the first match. When
			// several rows match, only that first one is read.
			if (CursorUtils.hasRows(cursor) && cursor.moveToNext()) {
				AnswerDraft answerDraft = BeanHelper.cursorToAnswerDraft(cursor);
				return answerDraft;
			}else{
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.debug(TAG, "find(long questionId)" + e.toString());
		} finally {
			CursorUtils.close(cursor);
			Logger.debug(TAG, "find(long questionId)结束执行");
		}
		return null;
	}
	

	/**
	 * Returns null, not an empty list, when the table has no rows, so callers must check for null.
	 * Rows come back sorted by column t in descending order.
	 */
	public synchronized ArrayList<AnswerDraft> findAll2() {
		Logger.debug(TAG, "findAll()开始执行");
		Cursor cursor = null;
		ArrayList<AnswerDraft> list = null;
		try {
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			cursor = database.query("answer_draft", null, null, null, null, null,"t" + " DESC");
			if (CursorUtils.hasRows(cursor)) {
				list = new ArrayList<AnswerDraft>();
				while (cursor.moveToNext()) {
					AnswerDraft answerDraft = BeanHelper.cursorToAnswerDraft(cursor);
					list.add(answerDraft);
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
