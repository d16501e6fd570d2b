/*
 * Shows a list of FAQ titles and opens a FaqFragment for the entry the user taps. Both
 * onCreateView and onResume ask Wemo for the FAQs. The reply comes in through onFaqsUpdated, which
 * refills loadedFaqs in place and then tells the adapter to redraw. The adapter wraps that same
 * ArrayList, so positions in the list view match indexes in loadedFaqs. Rows are inflated with the
 * LayoutInflater saved in onCreateView, and the other IFragment callbacks do nothing.
 */
package se.velsalin.wemoapp;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class FaqListFragment extends Fragment implements IFragment {

    private IMainActivity mainActivity;
    private ListView lvFaqs = null;
    public Faq[] faqs;
    /**
     * Saved in onCreateView so the inner adapter can inflate rows; it is null until the view has
     * been created.
     */
    LayoutInflater inflater = null;
    /**
     * The adapter keeps this exact instance, so the list is cleared and refilled rather than
     * replaced; assigning a new list would leave the adapter showing the old one.
     */
    public ArrayList<Faq> loadedFaqs = new ArrayList<Faq>();
    ArrayAdapter<Faq> adapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        View rootView = inflater.inflate(R.layout.fragment_faq_list, container, false);

        if (getActivity() instanceof IMainActivity) {
            mainActivity = (IMainActivity) getActivity();
            mainActivity.setTitle("FAQ");
        }

        // Loading starts before the adapter exists. If the reply arrives in between, onFaqsUpdated
        // still fills loadedFaqs, and the adapter created next shows those entries because it
        // wraps the same list.
        loadFaqs();
        adapter = new FaqListAdapter(mainActivity.getContext(), loadedFaqs);
        lvFaqs = rootView.findViewById(R.id.lvFaqs);
        lvFaqs.setAdapter(adapter);
        lvFaqs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes loadedFaqs directly, because the adapter's items are this list.
                Faq faq = loadedFaqs.get(position);
                FaqFragment faqFragment = new FaqFragment();
                // The chosen entry is handed over by setting the field before the fragment is
                // pushed, not through arguments.
                faqFragment.faq = faq;
                mainActivity.onNavigateToFragment(faqFragment);
            }
        });

        return rootView;
    }

    // The result arrives later through onFaqsUpdated.
    private void loadFaqs() {
        Wemo.getInstance().getAllFaqs();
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
    public void onRobotTreeUpdated() {

    }

    @Override
    public void onFaqsUpdated(Faq[] faqs) {
        // Clearing first means a null reply leaves an empty list rather than the previous entries.
        loadedFaqs.clear();

        if(faqs != null) {
            for(Faq faq : faqs){
                loadedFaqs.add(faq);
            }
        }

        // The adapter is null when the reply comes before onCreateView has created it.
        if (adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onUserSettingsUpdated() {

    }

    @Override
    public void onTermsFileUpdated(String url) {

    }

    public class FaqListAdapter extends ArrayAdapter<Faq> {

        public FaqListAdapter(Context context, ArrayList<Faq> faqs) {
            // Resource id 0 is passed because getView inflates its own row layout, so
            // ArrayAdapter's default row creation is never used.
            super(context, 0, faqs);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Faq faq = getItem(position);
            // A new row is inflated on every call, whatever convertView holds, and each row shows
            // only the title.
            convertView = inflater.inflate(R.layout.faq_list_item, null);
            TextView txtTitle = convertView.findViewById(R.id.txtFaqItemTitle);
            txtTitle.setText(faq.title);


            return convertView;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs again whenever this fragment comes back on top, because MainActivity's back
        // handling calls onResume on the fragment it reveals.
        loadFaqs();
        mainActivity.setTitle("FAQ");
    }

}
