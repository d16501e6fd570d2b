/*
 * Shows the app terms screen. On creation it asks the Wemo singleton for the latest terms file. If
 * the current user has already accepted, it hides the title, description and buttons; otherwise
 * accept calls acceptAppTerms and decline calls logout. The terms link gets a click handler only
 * when onTermsFileUpdated later receives a non-empty URL, which it opens with an ACTION_VIEW
 * intent. The other IFragment callbacks do nothing.
 */
package se.velsalin.wemoapp;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AcceptTermsFragment extends Fragment implements IFragment {

    private IMainActivity mainActivity;
    TextView txtReadTerms;
    LinearLayout layoutTitleAndDescription = null;
    LinearLayout layoutTermsLink = null;
    LinearLayout layoutTermsButons = null;
    Button btnAcceptTerms = null;
    Button btnDeclineTerms = null;

    public AcceptTermsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_accept_terms, container, false);

        if (getActivity() instanceof IMainActivity) {
            mainActivity = (IMainActivity) getActivity();
            mainActivity.setTitle(getString(R.string.terms));
        }

        // The terms file is requested here and again in onResume; onTermsFileUpdated is the only
        // place a URL becomes a click target.
        Wemo.getInstance().getLatestAppTermsFile();

        layoutTitleAndDescription = view.findViewById(R.id.layoutTitleAndDescription);
        layoutTermsLink = view.findViewById(R.id.layoutTermsLink);
        txtReadTerms = view.findViewById(R.id.txtReadTerms);
        // ORing in the underline flag keeps whatever paint flags the layout already set.
        txtReadTerms.setPaintFlags(txtReadTerms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        layoutTermsButons = view.findViewById(R.id.layoutTermsButons);
        // The link row stays visible in both branches, so an accepted user can still open the
        // terms; in this branch the two buttons are never looked up and stay null.
        if (Wemo.getInstance().currentUser.hasAcceptedAppTerms) {
            layoutTitleAndDescription.setVisibility(View.GONE);
            layoutTermsButons.setVisibility(View.GONE);
        } else {
            layoutTermsButons.setVisibility(View.VISIBLE);
            btnAcceptTerms = view.findViewById(R.id.btnAcceptTerms);
            btnAcceptTerms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Wemo.getInstance().acceptAppTerms();
                }
            });

            btnDeclineTerms = view.findViewById(R.id.btnDeclineTerms);
            btnDeclineTerms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Wemo.getInstance().logout();
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Wemo.getInstance().getLatestAppTermsFile();
        // mainActivity is used without a check here, so this relies on the host activity
        // implementing IMainActivity.
        mainActivity.setTitle(getString(R.string.terms));
    }

    @Override
    public void onRobotTreeUpdated() {

    }

    public void onRobotStatusChanged(String robotId, RobotStatus status) {

    }

    public void onActiveAlarmUpdated() {

    }

    public void onFaqsUpdated(Faq[] faqs) {

    }

    @Override
    public void onUserSettingsUpdated() {

    }

    public void onAllAlarmUpdated(String robotId) { }

    public void onTermsFileUpdated(String url) {
        // A null or empty URL leaves the link as it was; each non-empty call replaces the previous
        // listener with one bound to the new URL.
        if (url != null && !url.equals("")) {
            layoutTermsLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }
            });
        }
    }
}
