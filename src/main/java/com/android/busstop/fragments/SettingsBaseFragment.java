/*
 * Lets settings screens show an up arrow and a centered, bold, 20-size black title in the host
 * activity's support action bar. A subclass calls setTitle while it builds its view. Each call
 * casts the host to AppCompatActivity, so a host of any other kind fails with a
 * ClassCastException.
 */
package com.android.busstop.fragments;

import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.busstop.R;

/**
 * A fragment whose title is a centered, bold custom TextView in the action bar.
 */
public class SettingsBaseFragment extends Fragment {

    public void setTitle(String title) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A new TextView is built on every call and becomes the bar's custom view, so calling
        // again replaces the earlier title.
        TextView textView = new TextView(getActivity());
        textView.setText(title);
        textView.setTextSize(20);
        textView.setTypeface(null, Typeface.BOLD);
        // The full-width layout lets Gravity.CENTER center the text across the whole bar rather
        // than inside a width that wraps the text.
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(getResources().getColor(R.color.black));
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setCustomView(textView);
    }
}
