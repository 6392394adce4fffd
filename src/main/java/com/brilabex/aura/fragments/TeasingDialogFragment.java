/*
 * Shows a dialog that promotes a feature. Subclasses supply the title, description, image and main
 * button label as resources, and react to the two buttons. onCreate sets a style without a title,
 * onCreateView inflates getLayoutId, and onViewCreated casts the root to FrameLayout and hands it
 * to an overload. That overload fills the texts through ResourceManager and wires the buttons
 * through setMainButton and setDismissButton, which subclasses can override.
 */
package com.brilabex.aura.fragments;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilabex.aura.resources.ResourceManager;
import com.brilabex.aura.views.font_specials.SButton;
import com.brilabex.aura_voucher.R;

/**
 * Dialog that teases a feature: an image, a title, a description, a main button and a dismiss
 * button. Either button closes it after telling the subclass.
 */
public abstract class TeasingDialogFragment extends AbstractDialogFragment {

    @StringRes
    protected abstract int getTitle();

    @StringRes
    protected abstract int getDescription();

    @DrawableRes
    protected abstract int getImage();

    @StringRes
    protected abstract int getMainButtonText();

    /**
     * Both click hooks run before the dialog is dismissed, while it is still attached to its
     * activity.
     */
    protected abstract void onMainButtonClicked();

    protected abstract void onDismissButtonClicked();

    /**
     * Another layout can be given, but its root must be a FrameLayout and it needs the ids that
     * onViewCreated looks up.
     */
    @LayoutRes
    protected int getLayoutId() {
        return R.layout.fragment_teasing_dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle takes effect only before the dialog is created, and onCreate runs before
        // onCreateDialog.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is not attached to the container here; the dialog adds the returned view
        // itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast throws ClassCastException when the layout's root is not a FrameLayout.
        onViewCreated((FrameLayout) view, savedInstanceState);
    }

    /**
     * Fills the layout, whose root is a FrameLayout, and wires its buttons.
     */
    protected void onViewCreated(FrameLayout viewPager, Bundle savedInstanceState) {
        ((TextView) viewPager.findViewById(R.id.teasing_dialog_title)).setText(ResourceManager.getCoreString(getContext(), getTitle()));
        ((TextView) viewPager.findViewById(R.id.teasing_dialog_description)).setText(ResourceManager.getCoreString(getContext(), getDescription()));
        ((ImageView) viewPager.findViewById(R.id.teasing_dialog_image)).setImageResource(getImage());
        setMainButton((SButton) viewPager.findViewById(R.id.teasing_dialog_main_button), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMainButtonClicked();
                // This still dismisses when the click comes after the fragment state was saved,
                // where a plain dismiss would throw.
                dismissAllowingStateLoss();
            }
        });
        setDismissButton((SButton) viewPager.findViewById(R.id.teasing_dialog_dismiss_button), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDismissButtonClicked();
                dismissAllowingStateLoss();
            }
        });
    }

    protected void setMainButton(SButton mainButton, View.OnClickListener mainButtonOnClickListener) {
        // getMainButtonText is read when the view is built, so any subclass state it depends on
        // must be set before then.
        mainButton.setText(ResourceManager.getCoreString(getContext(), getMainButtonText()));
        mainButton.setOnClickListener(mainButtonOnClickListener);
    }

    protected void setDismissButton(SButton dismissButton, View.OnClickListener dismissButtonOnClickListener) {
        // Only the listener is set, so the dismiss button keeps the text its layout gives it.
        dismissButton.setOnClickListener(dismissButtonOnClickListener);
    }

    /**
     * Remembers in the default shared preferences, under the key with the given resource id, that
     * this dialog has been shown.
     */
    protected void saveDialogAsSeenToPrefs(@StringRes int keyResId) {
        // getString turns the resource into the key, and apply writes the flag to disk later.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putBoolean(getString(keyResId), true)
                .apply();
    }
}
