// Stands in for the emojicon library's grid page: a grid of Unicode emoji whose clicks and long
// clicks go to the activity's listeners.
package com.rockerhieu.emojicon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.rockerhieu.emojicon.emoji.Emojicon;

import java.util.ArrayList;
import java.util.List;

public class EmojiconGridFragment extends Fragment {
    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    public interface OnEmojiconLongClickedListener {
        void onEmojiconLongClicked(Emojicon emojicon);
    }

    /** The faces U+1F600..U+1F64F, then the back key U+2B05 (callers delete on it). */
    static List<Emojicon> emojicons() {
        // Every grid here shows these same faces; the library's grid shows the emoji set given in
        // its arguments.
        List<Emojicon> list = new ArrayList<Emojicon>();
        for (int cp = 0x1F600; cp <= 0x1F64F; cp++) {
            list.add(new Emojicon(new String(Character.toChars(cp))));
        }
        // The library puts no back key in its grids; backspace is a separate button.
        list.add(new Emojicon(Character.toString('\u2b05')));
        return list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final List<Emojicon> emojicons = emojicons();
        GridView grid = new GridView(getActivity());
        grid.setNumColumns(7);
        grid.setAdapter(new ArrayAdapter<Emojicon>(getActivity(), android.R.layout.simple_list_item_1, emojicons));
        grid.setOnItemClickListener((parent, view, position, id) -> {
            if (getActivity() instanceof OnEmojiconClickedListener) {
                ((OnEmojiconClickedListener) getActivity()).onEmojiconClicked(emojicons.get(position));
            }
        });
        grid.setOnItemLongClickListener((parent, view, position, id) -> {
            if (getActivity() instanceof OnEmojiconLongClickedListener) {
                ((OnEmojiconLongClickedListener) getActivity()).onEmojiconLongClicked(emojicons.get(position));
                return true;
            }
            return false;
        });
        return grid;
    }
}
