package com.selbero.azimov.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selbero.azimov.R;

/**
 * Global search (/search): a search box over the events, indexes, venues and attendees of
 * {@link Search_List_F}; each change of the text runs the search.
 */
public class Search_Activity_Fragment extends Search_List_F {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_custom_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.pb_loading).setVisibility(View.GONE);
        getListView().setEmptyView(view.findViewById(R.id.txt_empty));

        EditText search = (EditText) view.findViewById(R.id.txt_search);
        search.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onSearchTextAvailableAbs(new SearchTextAvailable(s.toString()));
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void setEmptyText(CharSequence emptyText) {
        if (getView() != null) {
            ((TextView) getView().findViewById(R.id.txt_empty)).setText(emptyText);
        }
    }

    @Override
    public void setListShown(boolean shown) {
        getListView().setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
    }
}
