/*
 * Shows a fixed About page: after the base class builds its frame, it inflates the about layout
 * into the content slot, adds a back top bar, fills in a fixed text and the version name, and
 * reports pause and resume to the analytics agent.
 */
package com.tortemex.fhdt.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.tortemex.fhdthy.R;
import com.umeng.analytics.MobclickAgent;

public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come after super.onCreate, because the base class's setContentView throws when its
		// content slot has not been found yet.
		setContentView(R.layout.activity_about);
		initBackTopBar(R.string.title_activity_about);
		String aboutText = "中国第一音频平台。\n"
				+ "『海量』优质广播内容，广播频道。\n"
				+ "随时随地聆听世界的声音！\n"
				+ "凤凰卫视『独家』资讯，财经节目。\n"
				+ "『第一时间』听新闻，为您呈现最客观的声音！\n"
				+ "在这里你还可以找到：海量有声书『免费收听，下载』。\n"
				+ "海外名校『公开课，英语学习』节目。最新流行音乐，\n"
				+ "110万首正版『高品质歌曲』。\n\n" 
				+ "欢迎联系：\n\u00a0\n"
				+ "官方QQ群：100000000\n"
				+ "官方微信：凤凰FM（微信号：examplefm）\n"
				+ "凤凰FM官网：http://fm.example/m/index.html\n"
				+ "凤凰FM官博：http://e.weibo.com/examplefm\n";

		((TextView) findViewById(R.id.about_text)).setText(aboutText);
		((TextView) findViewById(R.id.about_version)).setText("Android v"
				+ getString(R.string.version_name));
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

}
