/*
 * Shows a list of frequently asked questions whose answers fold open and shut when tapped.
 * onCreateView loads the question and answer string arrays, then sizes a flag array to the
 * question count. The inner adapter reads all three arrays to build each row. onItemClick flips
 * one flag and tells the adapter to redraw, so getView shows or hides each answer from its flag.
 */
package com.tortemex.fhdt.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tortemex.fhdthy.R;

/**
 * 意见反馈的第二页：常见问题。点击问题展开或收起答案。
 */
public class QuestionFragment extends Fragment implements AdapterView.OnItemClickListener {

    private String[] mQuestions;
    private String[] mAnswers;
    private boolean[] mExpanded;
    private QuestionAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_question, container, false);
        mQuestions = getResources().getStringArray(R.array.feedback_questions);
        mAnswers = getResources().getStringArray(R.array.feedback_answers);
        // One flag per question, all false at first, so every answer starts hidden. The array is
        // rebuilt on each onCreateView, so open answers close again when the view is recreated.
        mExpanded = new boolean[mQuestions.length];
        ListView listView = (ListView) v.findViewById(R.id.lv_question);
        mAdapter = new QuestionAdapter(inflater);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position can index mExpanded directly because getCount returns mQuestions.length and no
        // header rows are added, so rows and flags line up one to one.
        mExpanded[position] = !mExpanded[position];
        // Reruns getView for the visible rows, which reads the flipped flag and shows or hides
        // that answer.
        mAdapter.notifyDataSetChanged();
    }

    private class QuestionAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        QuestionAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return mQuestions.length;
        }

        @Override
        public Object getItem(int position) {
            return mQuestions[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so getView sets every field again below, including visibility.
            // Without the GONE branch, a reused row could keep showing the answer of the row it
            // last held.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_question_item, parent, false);
            }
            TextView question = (TextView) convertView.findViewById(R.id.tv_question);
            TextView answer = (TextView) convertView.findViewById(R.id.tv_answer);
            question.setText(mQuestions[position]);
            // 答案数组短于问题数组时显示空答案
            answer.setText(position < mAnswers.length ? mAnswers[position] : "");
            answer.setVisibility(mExpanded[position] ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
