/*
 * Builds a two-line list of questions and answers from two string arrays. Entries are paired by
 * index, each row being a map that SimpleAdapter binds to the platform's two-line item layout.
 */
package mx.raldevex.freshdata.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mx.raldevex.freshdata.R;

/**
 * Frequently asked questions, each with its answer below it.
 */
public class FAQFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String[] questions = getResources().getStringArray(R.array.faq_questions);
        String[] answers = getResources().getStringArray(R.array.faq_answers);
        List<Map<String, String>> rows = new ArrayList<>();
        // The question array sets the row count. The answer array must be at least as long, and
        // extra answers are ignored.
        for (int i = 0; i < questions.length; i++) {
            Map<String, String> row = new HashMap<>();
            row.put("question", questions[i]);
            row.put("answer", answers[i]);
            rows.add(row);
        }
        ListView view = new ListView(getContext());
        // The key order matches the view ids, so "question" fills text1 and "answer" fills text2.
        view.setAdapter(new SimpleAdapter(getContext(), rows, android.R.layout.simple_list_item_2,
                new String[]{"question", "answer"}, new int[]{android.R.id.text1, android.R.id.text2}));
        return view;
    }
}
