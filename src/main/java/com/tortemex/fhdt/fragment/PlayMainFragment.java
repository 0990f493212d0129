/*
 * Shows the playback screen's comment list and opens a reply dialog for a tapped comment. The
 * adapter is built in a task posted to the list view, so getAdapter returns null until that task
 * has run. Subclasses change only the adapter, through initAdapter, and the adapter also serves as
 * the list's load-more listener.
 */
package com.tortemex.fhdt.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.tortemex.fhdt.activity.AudioPlayActivity;
import com.tortemex.fhdt.adapter.AudioPlayListAdapter;
import com.tortemex.fhdt.model.Comment;
import com.tortemex.fhdt.view.LoadMoreListView;
import com.tortemex.fhdthy.R;

/**
 * 播放主界面
 */
public class PlayMainFragment extends Fragment implements AdapterView.OnItemClickListener {

    private AudioPlayListAdapter adapter;

    /**
     * Returns null before the posted setup runs and after onDestroy, so callers must check for it.
     */
    public AudioPlayListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_play_main, null);
        final LoadMoreListView mListView = (LoadMoreListView) view.findViewById(R.id.content_list);
        final Activity activity=getActivity();
        // the adapter is attached once the list view is laid out
        mListView.post(new Runnable() {
            @Override
            public void run() {
                adapter = initAdapter(inflater, mListView, activity);
                mListView.setAdapter(adapter);
                mListView.setOnLoadMoreListener(adapter);
                mListView.setOnItemClickListener(PlayMainFragment.this);
            }
        });
        return view;
    }

    /**
     * This factory hook is called once from the posted setup; an override returns a different
     * adapter without repeating the list wiring.
     */
    protected AudioPlayListAdapter initAdapter(LayoutInflater inflater, LoadMoreListView mListView, Activity activity) {
        return new AudioPlayListAdapter(inflater, mListView, activity);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks that arrive before the adapter exists are ignored, as are positions at or beyond
        // the adapter's count.
        if (adapter != null && position < adapter.getCount()) {
            Object item = adapter.getItem(position);
            if (item != null) {
                // Items are cast to Comment and the host to AudioPlayActivity, so any other type
                // throws here.
                Comment comment = (Comment) item;
                AudioPlayActivity activity = (AudioPlayActivity) getActivity();
                activity.setCommentAudio();
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                ReplyCommentFragment instance = ReplyCommentFragment.getInstance(true);
                instance.setComment(comment);
                ft.add(instance, "playerReplyPop");
                // The commit allows state loss, so a tap that lands after the state has been saved
                // does not throw.
                ft.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter = null;
    }
}
