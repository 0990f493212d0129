/*
 * Edits one piece of text for a caller that started it with startTextEditActivity, which passes a
 * title, the starting text and a length limit as extras and waits for a result. When the limit is
 * not 0, filter caps the input at that many units, and each character at or above code 128 counts
 * as two. save removes all whitespace from the text and returns it under KEY_EDIT_RESULT with
 * RESULT_OK.
 */
package com.tortemex.fhdt.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tortemex.fhdthy.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextEditActivity extends BaseActivity {

	public static final String KEY_EDIT_RESULT = "key_edit_result";
	private TextView title;
	private String mTitleText;
	private static final String KEY_TITLE = "key_title";
	private static final String KEY_CONTENT = "key_content";
	private static final String KEY_MAX_LENGTH = "key_max_length";
	private EditText et_content;

	/**
	 * requestCode comes back unchanged to the caller's onActivityResult, which reads the text from
	 * KEY_EDIT_RESULT.
	 */
	public static void startTextEditActivity(Activity activity, String title,
			String content, int maxLength, int requestCode) {
		Intent i = new Intent();
		i.setClass(activity, TextEditActivity.class);
		i.putExtra(KEY_TITLE, title);
		i.putExtra(KEY_CONTENT, content);
		i.putExtra(KEY_MAX_LENGTH, maxLength);
		activity.startActivityForResult(i, requestCode);
	}

	/**
	 * 输入内容的最大长度，0 表示不限制
	 */
	private int maxLength;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitleText = getIntent().getStringExtra(KEY_TITLE);
		String mContent = getIntent().getStringExtra(KEY_CONTENT);
		// A missing extra gives 0, so no limit is applied.
		maxLength = getIntent().getIntExtra(KEY_MAX_LENGTH, 0);
		initActionBar();
		setContentView(R.layout.activity_text_edit);

		et_content = (EditText) findViewById(R.id.et_content);
		et_content.setText(mContent);
		// filter is an instance field, so it is already set when onCreate runs; setFilters
		// replaces any filters the layout defined.
		if (maxLength != 0)
			et_content.setFilters(new InputFilter[] { filter });
	}

	private void initActionBar() {
		View view = getLayoutInflater().inflate(R.layout.actionbar_edit, null);
        initTopBar(view);
		title = (TextView) view.findViewById(R.id.actionbar_title);
		title.setText(mTitleText);
		view.findViewById(R.id.actionbar_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		TextView edit_btn = (TextView) view.findViewById(R.id.actionbar_edit);
		edit_btn.setText("保存");
		edit_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		if (et_content != null) {
			// Nickname mode is detected only by the exact title text.
			boolean editNickName = "修改昵称".equals(title.getText());
			// Empty text shows an alert in nickname mode and otherwise does nothing; in both cases
			// the screen stays open.
			if (TextUtils.isEmpty(et_content.getText())) {
				if (editNickName) {
					alert("昵称不能少于1个汉字或1个英文字符");
				}
			} else {
				String content = et_content.getText().toString();
				// Text made only of whitespace is ignored in the same way, with no alert.
				if (!TextUtils.isEmpty(content.trim())) {
					String result = content.trim();
					// The \s* branch matches every whitespace run, so replaceAll removes all
					// whitespace, inner spaces too: "a b\tc" becomes "abc".
					Pattern pat = Pattern.compile("\\s*|\n|\r|\t");
					Matcher mat = pat.matcher(result);
					result = mat.replaceAll("");
					Intent intent = new Intent();
					intent.putExtra(KEY_EDIT_RESULT, result);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}
	}

	/** 非ASCII字符计2个长度，其他计1个 */
	private InputFilter filter = new InputFilter() {

		@Override
		public CharSequence filter(CharSequence src, int start, int end,
				Spanned dest, int dstart, int dend) {
			// Counts the whole source and the existing text outside the dstart–dend range,
			// so text being replaced does not count as existing.
			int src_num = getCharacterNum(src.toString()); // 需要过滤的长度
			int dest_num = getCharacterNum(dest.toString())
					- getCharacterNum(dest.subSequence(dstart, dend).toString()); // 已经存在的长度
			if (dest_num >= maxLength) { // 已有内容已经达到最大长度
				src = "";
			} else {
				// Example with maxLength 4: existing "ab" counts 2 and pasting "中文" counts 4, so 6
				// > 4. The loop keeps "中" (2 + 2 = 4), stops at "文" (4 + 2 = 6) and returns "中".
				if (src_num + dest_num > maxLength) { // 总数超过最大长度
					StringBuilder sb = new StringBuilder();
					char c;
					for (int i = 0, n = src.length(); i < n; i++) {
						c = src.charAt(i);
						int len = 0;
						// Uses the same weighting as getCharacterNum, so the trimmed text fits the
						// limit.
						if (c < 128) {
							len++;
						} else {
							len += 2;
						}
						if (dest_num + len > maxLength) {
							break;
						}
						dest_num += len;
						sb.append(c);
					}
					src = sb.toString();
				}
			}
			// Returning "" rejects the whole input; returning the original src accepts it
			// unchanged.
			return src;

		}

		/** 非ASCII字符计2个长度，其他计1个 */
		private int getCharacterNum(String str) {
			int num = 0;
			// Null and empty strings count as 0.
			if (str != null && !str.equals("")) {
				for (int i = 0, n = str.length(); i < n; i++) {
					char charAt = str.charAt(i);
					if (charAt < 128) {
						num++;
					} else {
						num += 2;
					}
				}
			}
			return num;
		}
	};

}
