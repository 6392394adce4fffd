/*
 * Fills a RecyclerView with six fixed voice-command rows: search, home, work, feedback, cancel
 * route and close. The rows are built once in the constructor, in display order. Home, work and
 * cancel route are enabled only if a home or work location exists, or a valid route exists, at
 * that moment. Binding copies a row's label, type and enabled state into a ViewHolder. A tap is
 * reported to the shared ItemClickListener as the row's type, and only while the row is enabled.
 */
package com.brilabex.aura.projectjedi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v7.widget.RecyclerView;

import com.brilabex.aura.helper.UiUtils;
import com.brilabex.aura.map.MemoManager;
import com.brilabex.aura.route.RouteManager;
import com.brilabex.aura.views.font_specials.STextView;
import com.brilabex.aura_voucher.R;

import java.util.ArrayList;
import java.util.List;

public class VoiceAdapter extends RecyclerView.Adapter<VoiceAdapter.ViewHolder> {

	// Voice input types passed to ItemClickListener
	static final int SEARCH = 0;
	static final int HOME = 1;
	static final int WORK = 2;
	static final int FEEDBACK = 3;
	static final int CANCEL_ROUTE = 4;
	static final int CANCEL = 5;

	interface ItemClickListener {
		void itemClicked(int inputType);
	}
	private final ItemClickListener clickListener;

	/**
	 * The list order is the adapter position order, so the order of the add calls decides the
	 * on-screen order.
	 */
	private final List<VoiceInput> items = new ArrayList<>();

	VoiceAdapter(Context context, ItemClickListener listener){
		items.add(new VoiceInput(context, SEARCH));
		items.add(new VoiceInput(context, HOME, MemoManager.nativeGetHome() != null));
		items.add(new VoiceInput(context, WORK, MemoManager.nativeGetWork() != null));
		items.add(new VoiceInput(context, FEEDBACK));
		items.add(new VoiceInput(context, CANCEL_ROUTE, RouteManager.nativeExistValidRoute()));
		items.add(new VoiceInput(context, CANCEL));
		clickListener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_voice_input_example, viewGroup, false), clickListener);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		VoiceInput item = items.get(position);
		holder.text.setText(item.title);
		holder.mVoiceInputType = item.type;
		holder.setEnabled(item.enabled);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	private static class VoiceInput {
		final int title;
		final int type;
		final boolean enabled;

		VoiceInput(Context context, int type) {
			this(context, type, true);
		}

		VoiceInput(Context context, int type, boolean enabled) {
			this.type = type;
			this.enabled = enabled;
			// When the voice locale string equals the backup locale string, the backup label set
			// is used for every type.
			final boolean noVoice = context.getString(R.string.voice_locale).equals(context.getString(R.string.backup_voice_locale));
			switch (type) {
				// An unknown type falls through to the home label, so title is always assigned.
				default:
				case HOME:
					title = noVoice ? R.string.backup_voice_label_home : R.string.voice_label_home;
					break;
				case WORK:
					title = noVoice ? R.string.backup_voice_label_work : R.string.voice_label_work;
					break;
				case CANCEL_ROUTE:
					title = noVoice ? R.string.backup_voice_label_cancelRoute : R.string.voice_label_cancelRoute;
					break;
				case CANCEL:
					title = noVoice ? R.string.backup_voice_label_close : R.string.voice_label_close;
					break;
				case FEEDBACK:
					title = noVoice ? R.string.backup_voice_sounds_2 : R.string.voice_sounds_2;
					break;
				case SEARCH:
						title = noVoice ? R.string.backup_voice_label_search : R.string.voice_label_search;
					break;
			}
		}
	}

	static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		final STextView text;
		int mVoiceInputType;
		private final ItemClickListener itemClickListener;
		/**
		 * Starts as true so a freshly created holder is colored as enabled until onBindViewHolder
		 * applies the row's real state.
		 */
		private boolean mIsEnabled = true;
		private final View mRootView;

		ViewHolder(View itemView, ItemClickListener listener) {
			super(itemView);
			mRootView = itemView;
			text = itemView.findViewById(com.brilabex.aura.R.id.voiceInputItemText);
			itemClickListener=listener;
			setEnabled(mIsEnabled);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// A disabled row swallows the tap, even though the click listener stays attached.
			if (mIsEnabled) {
				itemClickListener.itemClicked(mVoiceInputType);
			}
		}

		/**
		 * Updates the text color, the flag read by onClick and the root view's enabled state
		 * together, so all three stay in agreement.
		 */
		public void setEnabled(boolean enabled) {
			setItemColor(enabled);
			mIsEnabled = enabled;
			mRootView.setEnabled(enabled);
		}

		private void setItemColor(boolean enabled) {
			// Enabled rows use the azure radiance color and disabled rows use slate gray.
			text.setTextColor(UiUtils.getColor(text.getContext(), enabled ? com.brilabex.traffic.R.color.azure_radiance : R.color.slate_gray));
		}
	}
}
