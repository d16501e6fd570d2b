/*
 * Shows a single FAQ entry that the caller sets in faq before the view is created. The description
 * and answer fill two text views, and the entry's title replaces the activity title. With faq
 * null, the generic FAQ title stays and both fields keep their layout text. Each resume asks Wemo
 * to fetch all FAQs, though onFaqsUpdated here ignores the result.
 */
package se.velsalin.wemoapp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FaqFragment extends Fragment implements IFragment {

    private IMainActivity mainActivity;

    public Faq faq = null;

    private TextView faqDescription = null;
    private TextView faqAnswer = null;

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_faq, container, false);

        if (getActivity() instanceof IMainActivity) {
            mainActivity = (IMainActivity)getActivity();
            mainActivity.setTitle(getResources().getString(R.string.menu_faq));
        }

        faqDescription = view.findViewById(R.id.txtFaqDescription);
        faqAnswer = view.findViewById(R.id.txtFaqAnswer);

        if (faq != null) {
            faqDescription.setText(faq.description);
            faqAnswer.setText(faq.answer);
            // Runs after the generic FAQ title is set above, so the entry's own title is the one
            // left showing.
            mainActivity.setTitle(faq.title);
        }

        return view;
    }

    @Override
    public void onRobotStatusChanged(String robotId, RobotStatus status) {
    }

    @Override
    public void onActiveAlarmUpdated() {
    }

    @Override
    public void onAllAlarmUpdated(String robotId) {
    }

    @Override
    public void onTermsFileUpdated(String url) {
    }

    @Override
    public void onUserSettingsUpdated() {
    }

    @Override
    public void onFaqsUpdated(Faq[] faqs) {
    }

    @Override
    public void onRobotTreeUpdated() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The full FAQ list is requested again on every resume, not only on the first one.
        Wemo.getInstance().getAllFaqs();
    }
}
