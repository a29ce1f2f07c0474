/*
 * Shows an about text and a block of links, both rendered from HTML strings, and sets the toolbar
 * title and menu logo once the activity is ready. onCreateView inflates the layout and looks up
 * every view, including the toolbar that onActivityCreated then uses, so the two must run in that
 * order. A blank about text hides its view instead of leaving empty space.
 */
package com.peldafen.passenger.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.views.MenuToolbar;

/*
 *
 * Fragment showing the about text and links.
 *
 */

public class AboutFragment extends BaseFragment {

    private ViewGroup mRootView;

    private MenuToolbar mMenuToolbar;

    private TextView mAboutText;

    private TextView mAboutLinks;

    public static AboutFragment getInstance() {
        return new AboutFragment();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null && !getActivity().isFinishing()) {
            // mMenuToolbar is assigned in onCreateView, which runs before onActivityCreated, so it
            // is set by this point.
            mMenuToolbar.setTitle(getString("title_about"));
            mMenuToolbar.setLogo(R.drawable.ic_action_menu);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_about, container, false);

        mAboutText = mRootView.findViewById(R.id.about_text);

        //Keep the line breaks when the text is shown as HTML
        String aboutText = getString("about_text").replaceAll("\\\n", "<br>");

        // The text is rendered before the emptiness check below, so a string holding only tags or
        // whitespace also hides the view.
        mAboutText.setText(Html.fromHtml(aboutText));
        //Hide about text view if text is empty.
        if(mAboutText.getText().toString().trim().isEmpty()) {
            mAboutText.setVisibility(View.GONE);
        }

        mAboutLinks = mRootView.findViewById(R.id.about_links_text);
        // LinkMovementMethod lets taps on the rendered anchor tags open their links; without it
        // the links are drawn but do not respond to taps.
        mAboutLinks.setMovementMethod(LinkMovementMethod.getInstance());
        mAboutLinks.setText(Html.fromHtml(getString("about_links_html")));

        mMenuToolbar = mRootView.findViewById(com.peldafen.passenger.vanTeeffelen.R.id.menu_toolbar);
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the root and about text references once the view hierarchy is gone; the next
        // onCreateView assigns them again.
        mRootView = null;
        mAboutText = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
