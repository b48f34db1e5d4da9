/*
 * Lets the user pick a remote from the orchestrator's list, shown in a horizontal RecyclerView
 * with two arrow images that scroll it. The screen also links to contact us, touchpad mode (when
 * the remote type allows it) and connection instructions, and hosts a native ad. The host activity
 * must implement Orchestrator, and onAttach stores it before onCreateView uses it. The arrow
 * handlers, the scroll listener and updateNavigationArrows share currentVisibleItem and
 * programaticallyScrolled. A user drag clears the flag, and when scrolling settles the first fully
 * visible position is recorded and the arrows' alpha is recomputed.
 */
package com.pelsalio.oriontv.ui.chooseremote;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsalio.oriontv.Orchestrator;
import com.pelsalio.oriontv.R;
import com.pelsalio.oriontv.adapter.RecyclerViewAdapter;
import com.pelsalio.oriontv.common.RemoteType;
import com.pelsalio.oriontv.model.RemoteMetadata;
import com.google.android.ads.nativetemplates.TemplateView;

import java.util.ArrayList;

/**
 * choose remote to connect to
 */
public class ChooseRemoteFragment extends Fragment {

	private Orchestrator orchestrator;

	/**
	 * A drag sets this false, and only while it is false does the idle state refresh
	 * currentVisibleItem and the arrows.
	 */
	private boolean programaticallyScrolled;
	/**
	 * First completely visible position after the last idle scroll, starting at 0; it becomes -1
	 * (RecyclerView.NO_POSITION) when no item is fully visible.
	 */
	private int currentVisibleItem = 0;

	private ImageView img_left_scroll;
	private ImageView img_right_scroll;

	private RecyclerView recyclerView;

	/**
	 * Image alpha runs from 0 to 255, so 255 is opaque and 100 is about 39% opaque (100/255).
	 */
	private static final int FULLY_VISIBLE = 255;
	private static final int HALF_TRANSPARENT = 100;

	private Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_choose_remote, container, false);
		// The application context, not the activity, is later given to the layout manager and the
		// adapter.
		context = getActivity().getApplicationContext();

		ArrayList<RemoteMetadata> appRemotes = orchestrator.getAppRemotes();

		TextView remoteMissingLink = root.findViewById(R.id.remoteMissingText);
		remoteMissingLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				orchestrator.getNavigation().navigate(R.id.nav_contact_us);
			}
		});

		LinearLayout touchpadLayoutBtn = root.findViewById(R.id.touchpad_mode_layout_btn);

		RemoteType remoteType = orchestrator.getOriginalRemoteType();

		// The touchpad entry appears only when the type is known and is not IR; a null type hides
		// it too.
		if(!RemoteType.IR.equals(remoteType) && remoteType != null) { // if ir don't have any possibility to use touchpad feature
			touchpadLayoutBtn.setVisibility(View.VISIBLE);
			touchpadLayoutBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					orchestrator.getNavigation().navigate(R.id.nav_touch_pad);
				}
			});
		} else {
			touchpadLayoutBtn.setVisibility(View.GONE);
		}

		TextView remoteInstructionsButton = root.findViewById(R.id.remoteConnectionInstructionsButton);

		// Assumes the list holds at least one remote, since get(0) throws on an empty list; only
		// this first entry supplies the instructions.
		RemoteMetadata remoteMetadata = appRemotes.get(0);

		// Without instruction text the button is hidden; a null title alone still shows the dialog
		// with the layout's default title.
		if(remoteMetadata.getInstructionsInfo() == null) {
			remoteInstructionsButton.setVisibility(View.GONE);
		} else {
			// The dialog is built once here and the same instance is shown on every tap.
			final AlertDialog remoteInstructionsDialog = getRemoteInstructionsDialog(remoteMetadata.getInstructionsTitle(), remoteMetadata.getInstructionsInfo());
			remoteInstructionsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					remoteInstructionsDialog.show();
				}
			});
		}

		initRecyclerView(appRemotes, root);

		TemplateView nativeAdTemplateView = root.findViewById(R.id.choose_remote_native_ad_templateview);
		LinearLayout nativeAdContainer = root.findViewById(R.id.native_ad_templateview_container);

		orchestrator.getAdService().showNativeAd(nativeAdContainer, orchestrator.isAdsFree(), nativeAdTemplateView);

		return root;
	}

	private AlertDialog getRemoteInstructionsDialog(String title, String info) {
		FragmentActivity activity = getActivity();
		LayoutInflater inflater = LayoutInflater.from(activity);
		// Inflated with no parent because the dialog receives the view through setView.
		View dialogLayout = inflater.inflate(R.layout.dialog_connection_instructions, null);

		TextView titleTextView = dialogLayout.findViewById(R.id.connection_instructions_title);
		TextView infoTextView = dialogLayout.findViewById(R.id.connection_instructions_info);

		if(title != null) {
			titleTextView.setText(title);
		}

		if(info != null) {
			infoTextView.setText(info);
		}

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
		// "Got it" cancels the dialog, and setCancelable also lets back or an outside touch
		// dismiss it.
		alertDialog.setNeutralButton(activity.getResources().getString(R.string.got_it),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		alertDialog.setCancelable(true);

		alertDialog.setView(dialogLayout);

		return alertDialog.create();
	}

	private void initRecyclerView(ArrayList<RemoteMetadata> list, View root) {
		LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
		recyclerView = root.findViewById(R.id.recyclerView);


		img_left_scroll = root.findViewById(R.id.img_LeftScroll);
		img_right_scroll = root.findViewById(R.id.img_RightScroll);


		recyclerView.setLayoutManager(layoutManager);
		RecyclerViewAdapter adapter = new RecyclerViewAdapter(context, list, orchestrator);
		recyclerView.setAdapter(adapter);

		// Sets the arrows' starting alpha from position 0 before any scroll has happened.
		updateNavigationArrows(false);

		// With zero or one remote both arrows become invisible and never get listeners.
		if(list.size() > 1) {
			setArrows(layoutManager);
		} else {
			img_left_scroll.setVisibility(View.INVISIBLE);
			img_right_scroll.setVisibility(View.INVISIBLE);
		}
	}

	private void setArrows(final LinearLayoutManager layoutManager) {
		img_left_scroll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves forward one past the last visible item, e.g. with items 0 to 1 on screen
				// it scrolls to 2.
				recyclerView.smoothScrollToPosition(layoutManager.findLastVisibleItemPosition() + 1);
			}
		});

		img_right_scroll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps back one from the first visible item, clamped at 0: first visible 3
				// scrolls to 2, first visible 0 stays at 0.
				if (layoutManager.findFirstVisibleItemPosition() > 0) {
					recyclerView.smoothScrollToPosition(layoutManager.findFirstVisibleItemPosition() - 1);
				} else {
					recyclerView.smoothScrollToPosition(0);
				}
			}
		});

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				switch (newState) {
					case RecyclerView.SCROLL_STATE_DRAGGING:
						programaticallyScrolled = false;
						break;
					case RecyclerView.SCROLL_STATE_IDLE:
						if (!programaticallyScrolled) {
							currentVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
							updateNavigationArrows(false);
						}
						break;
				}
			}
		});
	}

	/**
	 * Alpha rules, traced with 5 items: position 3 (count minus 2) gives half-transparent left and
	 * opaque right; 1, 2, 4 and -1 give both opaque; 0 gives half-transparent right. The
	 * count-minus-2 test runs first, so with 2 items position 0 dims the left arrow, not the
	 * right.
	 */
	private void updateNavigationArrows(boolean slideToTop) {
		if (recyclerView.getAdapter() != null && currentVisibleItem == recyclerView.getAdapter().getItemCount() - 2) {
			img_left_scroll.setImageAlpha(HALF_TRANSPARENT);
			img_right_scroll.setImageAlpha(FULLY_VISIBLE);
		} else if (currentVisibleItem != 0) {
			img_right_scroll.setImageAlpha(FULLY_VISIBLE);
			img_left_scroll.setImageAlpha(FULLY_VISIBLE);
		} else if (currentVisibleItem == 0) {
			img_right_scroll.setImageAlpha(HALF_TRANSPARENT);
			img_left_scroll.setImageAlpha(FULLY_VISIBLE);
		}

		// When true, also scrolls back to the recorded position.
		if (slideToTop) {
			recyclerView.smoothScrollToPosition(currentVisibleItem);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// A host that is not an Orchestrator fails here with a message naming it.
			this.orchestrator = (Orchestrator) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement Orchestrator");
		}
	}
}
