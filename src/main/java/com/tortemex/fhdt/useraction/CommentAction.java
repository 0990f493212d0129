/*
 * Keeps the current user's comments in the local table_user_comment table, keyed by nickname and
 * document URL, and holds a shared in-memory map from user name to an avatar drawable.
 * getDbComments reads rows back newest first, while addCommentToDb and deleteCommentFromDb write
 * and remove them.
 */
package com.tortemex.fhdt.useraction;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.tortemex.fhdt.account.AccountHelper;
import com.tortemex.fhdt.db.DatabaseManager;
import com.tortemex.fhdt.model.Comment;
import com.tortemex.fhdt.toolbox.DbTool;
import com.tortemex.fhdthy.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommentAction {

	public static final String COMMENT_DEFAULT_USER_ICON = "http://avatar-cdn.example/upload/default_headPortrait_1.jpg";
	public static final String COMMENT_DEFAULT_USER_ICON_2 = "http://images.example/vusercenter/images/default_user_pic.gif";
	/**
	 * Process-wide map from user name to drawable resource id; entries stay until
	 * clearCommentUsericonCache is called.
	 */
	private static final HashMap<String, Integer> COMMENT_USERICON_CACHE = new HashMap<String, Integer>();

	public static void putCommentUsericonCache(String uname, int resId) {
		COMMENT_USERICON_CACHE.put(uname, resId);
	}

	public static Integer getCommentUsericonCache(String uname) {
		// Returns null when nothing is cached for this name, so callers must check before
		// unboxing.
		return COMMENT_USERICON_CACHE.get(uname);
	}

	public static void clearCommentUsericonCache() {
		COMMENT_USERICON_CACHE.clear();
	}

	/**
	 * 获取数据库中的评论
	 */
	public static List<Comment> getDbComments(String doc_url) {
		List<Comment> list = null;
		String commentUserName = AccountHelper.getNickName();

		// With no nickname nothing is queried and null is returned; null also comes back when the
		// user has no rows for this document.
		if (!TextUtils.isEmpty(commentUserName)) {
			Cursor c = null;
			try {
				c = DbTool.query(false, "table_user_comment", null,
				/* selection */" uname = ? and doc_url = ? ",
				/* selectionArgs */new String[] { commentUserName, doc_url }, null, null,
				/* orderBy */" create_time desc ",
				/* limit */null);
				if (c != null) {
					if (c.moveToFirst()) {
						List<Comment> tempList = new ArrayList<Comment>();
						do {
							Comment comment = new Comment();
							// Columns are read by position 1 to 4 (contents, uname, create_time,
							// doc_url), so this depends on the table's column order.
							comment.setComment_contents(c.getString(1));
							comment.setUname(c.getString(2));
							comment.setCreate_time(String.valueOf(c.getInt(3)));
							comment.setDoc_url(c.getString(4));
							// Every comment gets the current user's logo, since only that user's
							// rows are selected.
							comment.setFaceurl(AccountHelper.getUserLogo());
							tempList.add(comment);
						} while (c.moveToNext());
						list = tempList;
					}
				}
			} finally {
				if (c != null)
					c.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}
		return list;
	}

	/**
	 * 添加新的评论到数据库
	 */
	public static void addCommentToDb(Comment comment) {
		ContentValues cv = new ContentValues();
		cv.put("comment_contents", comment.getComment_contents());
		cv.put("uname", comment.getUname());
		cv.put("create_time", comment.getCreate_time());
		cv.put("doc_url", comment.getDoc_url());
		DbTool.insert("table_user_comment", null, cv);
	}

	/**
	 * 从数据库删除评论
	 */
	public static void deleteCommentFromDb(Comment comment) {
		// A row is removed only when all four values match; the user name comes from the current
		// nickname rather than the comment's own uname.
		DbTool.delete("table_user_comment", " comment_contents = ? and uname = ? and create_time = ? and doc_url = ? ",
				new String[] { comment.getComment_contents(), AccountHelper.getNickName(), comment.getCreate_time(),
						comment.getDoc_url() });
	}

	/**
	 * 返回评论的默认头像
	 */
	public static int randomCommentUserIcon() {
		return R.drawable.default_icon_m;
	}
}
