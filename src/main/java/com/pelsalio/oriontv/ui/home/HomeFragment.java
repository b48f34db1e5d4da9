/*
 * Shows the home screen as four tappable layouts, each asking the host's navigation to open one
 * destination: choosing a remote, ad removal, contact, or the remote-not-working help. The host
 * activity is captured as an Orchestrator in onAttach, which the fragment lifecycle runs before
 * onCreateView, so the click listeners can use it.
 */
package com.pelsalio.oriontv.ui.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.pelsalio.oriontv.Orchestrator;
import com.pelsalio.oriontv.R;

public class HomeFragment extends Fragment {

    /**
     * Host activity seen through its Orchestrator interface; it is set in onAttach and stays null
     * until then.
     */
    private Orchestrator orchestrator;

    /**
     * Inflates without attaching to the container, because the fragment system adds the returned
     * root itself.
     */
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_home, container, false);

        LinearLayout chooserRemoteButton = root.findViewById(R.id.btn_layout_choose_remote);
        LinearLayout noAdButton = root.findViewById(R.id.btn_layout_no_ads);
        LinearLayout contactUsButton = root.findViewById(R.id.btn_layout_contact_us);
        LinearLayout remoteNotWorking = root.findViewById(R.id.btn_layout_remote_not_working);

        chooserRemoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orchestrator.getNavigation().navigate(R.id.nav_choose_remote);
            }
        });

        noAdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orchestrator.getNavigation().navigate(R.id.nav_ads_free);
            }
        });

        contactUsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orchestrator.getNavigation().navigate(R.id.nav_contact_us);
            }
        });

        remoteNotWorking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orchestrator.getNavigation().navigate(R.id.nav_not_working);
            }
        });

        return root;
    }

    /**
     * Fails fast with a clearer message when the host activity does not implement Orchestrator,
     * instead of leaving a bare cast error.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        try {

            orchestrator = (Orchestrator) context;

        } catch (ClassCastException e) {

            throw new ClassCastException(context.toString() + " must implement Orchestrator");
        }
    }
}
