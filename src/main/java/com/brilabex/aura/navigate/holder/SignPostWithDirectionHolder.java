/*
 * Shows a signpost plate that also carries turn-by-turn direction arrows and the distance to the
 * next maneuver. The constructor and the package-visible updateDirections(DirectionStatus) both go
 * through one private updateDirections method. That method shows or hides the plate, animates the
 * secondary-instruction box, tints the arrows and requests a formatted distance string. The last
 * direction item accepted is kept in mDirectionItem. That field is compared against to skip
 * repeated distance formatting, and it is used again to re-tint the arrows whenever the parent
 * redraws the signposts.
 */
package com.brilabex.aura.navigate.holder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilabex.aura.R;
import com.brilabex.aura.helper.UiUtils;
import com.brilabex.aura.helper.imageMetadataExtractor.lang.StringUtil;
import com.brilabex.aura.map.data.SignpostItem;
import com.brilabex.aura.resources.ResourceManager;
import com.brilabex.aura.route.data.DirectionStatus;
import com.brilabex.aura.views.animation.VerticalExpandingAnimator;

import java.util.List;

public class SignPostWithDirectionHolder extends SignPostHolder {
	/**
	 * Last direction item with a valid primary instruction; an invalid update hides the views but
	 * leaves this unchanged.
	 */
	private DirectionStatus mDirectionItem;
	private ImageView mPrimaryInstruction;
	private ImageView mSecondaryInstruction;
	private View mSecondaryInstructionBox;
	private TextView mDistanceCtrl;
	private TextView mDirectionCtrl;

	SignPostWithDirectionHolder(ViewGroup containerView, Context context, SignpostItem[] items, DirectionStatus directionItem) {
		super(containerView, context, items);
		mDirectionItem = directionItem;
		updateDirections();
	}

	@Override
	protected void findViews() {
		super.findViews();
		mPrimaryInstruction = mSignpost.findViewById(R.id.primaryInstruction);
		mSecondaryInstruction = mSignpost.findViewById(R.id.secondaryInstruction);
		mSecondaryInstructionBox = mSignpost.findViewById(R.id.secondaryDirectionViewWrapper);
		mDistanceCtrl = mSignpost.findViewById(R.id.directionDistance);
		mDirectionCtrl = mSignpost.findViewById(R.id.secondaryDirectionTextView);
	}

	@Override
	protected void setSignpostPlateVisible(boolean visible) {
		UiUtils.makeViewVisible(mLabelTextView, visible,true);
	}

	@Override
	protected void updateSignPosts(List<SignpostItem> signPostItems, boolean inverseImages) {
		super.updateSignPosts(signPostItems, inverseImages);
		setDirectionColor();
	}

	@SuppressWarnings("ConstantConditions")
	private void setDirectionColor() {
		setDirectionColor(mDirectionItem);
	}

	/**
	 * Does nothing unless there is a valid primary instruction. A plate color of -1 gives bright
	 * gray and any other color gives white, and that tint is used for both arrows and both texts.
	 * The one exception is a primary instruction that marks the finish, which takes the finish-pin
	 * color instead.
	 */
	private void setDirectionColor(DirectionStatus directionItem) {
		if (directionItem != null && directionItem.bValidPrimary) {
			int blendColor = UiUtils.getColor(mContext, (mPlateColor == -1) ? com.brilabex.aura_voucher.R.color.bright_gray : com.brilabex.aura_voucher.R.color.white);
			Drawable colorInverseImagePrimary = UiUtils.getVectorDrawableWithTint(
					mContext,
					directionItem.getPrimaryInstructionDrawable(),
					directionItem.isPrimaryFinish() ? UiUtils.getColor(mContext, com.brilabex.aura_voucher.R.color.bgDirectionFinishPin) : blendColor
			);
			Drawable colorInverseImageSecondary = UiUtils.getVectorDrawableWithTint(
					mContext,
					directionItem.getSecondaryInstructionDrawable(),
					blendColor
			);
			mPrimaryInstruction.setImageDrawable(colorInverseImagePrimary);
			mSecondaryInstruction.setImageDrawable(colorInverseImageSecondary);

			mDistanceCtrl.setTextColor(blendColor);
			mDirectionCtrl.setTextColor(blendColor);
		}
	}

	private void updateDirections() {
		updateDirections(mDirectionItem, true);
	}

	void updateDirections(DirectionStatus directionItem) {
		updateDirections(directionItem, false);
	}

	/**
	 * When force is true, the distance is always formatted, as on the constructor's first call.
	 */
	private void updateDirections(final DirectionStatus directionItem, boolean force) {
		if (directionItem != null && directionItem.bValidPrimary) {
			UiUtils.makeViewVisible(mSignpost,true);
		} else {
			// A missing or invalid item hides the plate and the secondary box and returns before
			// mDirectionItem is overwritten.
			UiUtils.makeViewVisible(mSignpost,false, true);
			UiUtils.makeViewVisible(mSecondaryInstructionBox, false, true);
			return;
		}

		VerticalExpandingAnimator.animateView(mSecondaryInstructionBox, directionItem.bValidSecondary);

		if (directionItem.bValidPrimary) {
			setDirectionColor(directionItem);
			// Formatting is requested only when it is needed. For example, with a stored distance
			// of 120, a new distance of 120 and force false, nothing is requested; a new distance
			// of 80 triggers a request.
			if (force || mDirectionItem == null || directionItem.nDistance != mDirectionItem.nDistance) {
				ResourceManager.nativeFormatDistanceAsync(directionItem.nDistance, result -> {
					// The async callback may deliver null, and in that case the previous distance
					// text stays on screen.
					if (result != null) {
						mDistanceCtrl.setText(StringUtil.getFormattedValueUnitPair(result, 0.5f));
					}
				});
			}
		}
		if (directionItem.bValidSecondary) {
			Drawable colorInverseImage = UiUtils.getVectorDrawableWithTint(
					mContext,
					directionItem.getSecondaryInstructionDrawable(),
					UiUtils.getColor(mContext, (mPlateColor == -1) ? com.brilabex.aura_voucher.R.color.bright_gray : com.brilabex.aura_voucher.R.color.white)
			);
			mSecondaryInstruction.setImageDrawable(colorInverseImage);
		}

		// Stored last, so the next call compares its distance against this one.
		mDirectionItem = directionItem;
	}
}
