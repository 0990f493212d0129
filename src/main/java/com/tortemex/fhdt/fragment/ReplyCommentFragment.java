/*
 * A bottom-anchored dialog offering reply, go-to-program and cancel actions for one comment,
 * passing the chosen action to the host activity through OnReplyCommentListener. The fromPlayer
 * argument, read in onCreate, sets the window height and decides whether the go-to-program button
 * or divider2 is hidden. The comment given to setComment is passed unchanged to onReplayComment,
 * so it must be set before the dialog is used.
 */
package com.tortemex.fhdt.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tortemex.fhdt.model.Comment;
import com.tortemex.fhdthy.R;

public class ReplyCommentFragment extends DialogFragment implements View.OnClickListener {

	private boolean fromPlayer;
	private Comment comment;
	private OnReplyCommentListener listener;

	public interface OnReplyCommentListener {
		void onReplayComment(Comment mSelectedComment);

        void onProgramDetail();

    }

	public void setComment(Comment comment) {
		this.comment = comment;
	}

	/**
	 * @param fromPlayer From PlayerActivity or not.
	 */
	public static ReplyCommentFragment getInstance(boolean fromPlayer) {
		ReplyCommentFragment f = new ReplyCommentFragment();
		Bundle args = new Bundle();
		args.putBoolean("fromPlayer", fromPlayer);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host does not implement
		// OnReplyCommentListener.
		listener = (OnReplyCommentListener) activity;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getArguments();
		if (args != null) {
			fromPlayer = args.getBoolean("fromPlayer");
		}
		// The style is set in onCreate, before the dialog exists, so BottomDialogTheme applies to
		// it.
		setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomDialogTheme);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		//window
		final Window window = getDialog().getWindow();
		window.setGravity(Gravity.BOTTOM);
		final WindowManager.LayoutParams p = window.getAttributes();
		p.width = ViewGroup.LayoutParams.MATCH_PARENT;
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		if (fromPlayer) {
			// The player variant has two actions and the other has three. At density 2, 67 × 1.5 =
			// 100.5 dp gives 201 px, and 151 dp gives 302 px.
			p.height = (int) (67f * 1.5 * metrics.density);
		} else {
			p.height = (int) (151f * metrics.density);
		}

		View view = inflater.inflate(R.layout.fragment_reply, container, false);
		TextView tv_reply = (TextView) view.findViewById(R.id.tv_reply);
		tv_reply.setOnClickListener(this);
		TextView tv_goto_program = (TextView) view.findViewById(R.id.tv_goto_program);
		tv_goto_program.setOnClickListener(this);
		TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
		tv_cancel.setOnClickListener(this);
		final View divider2 = view.findViewById(R.id.divider2);
		if (fromPlayer) {
			tv_goto_program.setVisibility(View.GONE);
		} else {
			divider2.setVisibility(View.GONE);
		}
		// The window size and gravity take effect only once the edited attributes are written back
		// here.
		window.setAttributes(p);
		window.requestFeature(Window.FEATURE_NO_TITLE);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_reply:
				// Each action dismisses the dialog even when no listener is attached.
				if (listener != null) {
					listener.onReplayComment(comment);
				}
				dismiss();
				break;

			case R.id.tv_goto_program:
				if (listener != null) {
					listener.onProgramDetail();
				}
				dismiss();
				break;

			case R.id.tv_cancel:
				dismiss();
				break;

			default:
				break;
		}
	}

}
