/*
 * Renders one list row per quiz, taking the count from the list passed to setItems. Rows are
 * recycled through a ViewHolder stored as each view's tag. Each row shows the name, the
 * description only when it is non-empty, and a button labelled unlock or play according to
 * isLocked. The list is kept by reference, so the activity changes entries and then calls
 * notifyDataSetChanged.
 */
package com.valvobex.features.quiz;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valvobex.api.ValvobexQuiz;
import com.valvobex.general.ValvobexResources;

import java.util.List;

/**
 * ListView adapter of quizzes view
 */
public class ValvobexQuizzesAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * This is null until setItems runs, and getCount reports 0 until then.
     */
    private List<ValvobexQuiz> items;
    private ValvobexQuizzesActivity activity;
    private ViewHolder viewHolder;


    /**
     * Caches the row's three text views so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        public TextView title;
        public TextView subtitle;
        public TextView button;
    }


    public ValvobexQuizzesAdapter(ValvobexQuizzesActivity activity) {
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
    }

    public int getCount() {
        if (items == null)
            return 0;
        else
            return items.size();
    }

    /**
     * The activity looks quizzes up by position in its own list, not through getItem or getItemId.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when the list offers no view to reuse; otherwise the cached
        // holder comes back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_quiz_item"), null);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/scringoText1"));
            viewHolder.subtitle = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/scringoText2"));
            viewHolder.button = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexQuizButton"));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // If no items yet, exit
        if (items == null)
            return convertView;

        ValvobexQuiz quiz = items.get(position);

        // When the name is null, the title text is left as it is.
        if (quiz.name != null) {
            viewHolder.title.setText(quiz.name);
        }

        // A null or empty description collapses the subtitle with GONE. The else branch restores
        // VISIBLE because a recycled row may have been collapsed before.
        if (quiz.description == null || quiz.description.equals("")) {
            viewHolder.subtitle.setVisibility(View.GONE);
        } else {
            viewHolder.subtitle.setVisibility(View.VISIBLE);
            viewHolder.subtitle.setText(quiz.description);
        }

        // The label follows isLocked, which the activity clears after a successful unlock.
        if (quiz.isLocked) {
            viewHolder.button.setText(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_unlock")));
        } else {
            viewHolder.button.setText(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_play")));
        }

        return convertView;
    }

    public void setItems(List<ValvobexQuiz> quizzes) {
        items = quizzes;
    }
}
