/*
 * Handles a pick in the decor chooser dialog: it writes the dark or light text and background
 * colors into the owning settings fragment, reapplies the transparency slider's alpha and rebuilds
 * the previews.
 */
package ru.privara.privara.ui.widgets.preference;

import android.content.DialogInterface;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import ru.privara.privara.R;

class DecorClickListener implements DialogInterface.OnClickListener {
    final FragMainWidgetSettings owner;

    DecorClickListener(FragMainWidgetSettings fragmentPref) {
        owner = fragmentPref;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Picking the decor already in use returns at once, leaving the dialog open and every
        // color unchanged.
        if (owner.mSelectedDecor == which) {
            return;
        }

        dialog.cancel();

        // A value other than 0 or 1 keeps the old colors but still updates the summary and the
        // previews.
        switch (which) {
            // Dark decor
            case 0:
                owner.mBackgroundColor = ContextCompat.getColor(owner.getContext(), R.color.background_dark);
                owner.mTextColor = ContextCompat.getColor(owner.getContext(), R.color.dark_text);
                break;
            // Light decor
            case 1:
                owner.mBackgroundColor = ContextCompat.getColor(owner.getContext(), R.color.background_light);
                owner.mTextColor = ContextCompat.getColor(owner.getContext(), R.color.light_text);
                break;
        }

        owner.mSelectedDecor = which;
        owner.tvSummaryTypeDecor.setText(owner.getResources().getStringArray(R.array.settings_types_decor)[owner.mSelectedDecor]);

        // The resource color's alpha is replaced by the slider's; for example, progress 30 gives
        // 255 - 76.5, cast to 178.
        owner.mBackgroundColor = Color.argb((int) (255.0f - (owner.seekTransparent.getProgress() * 2.55f)),
                Color.red(owner.mBackgroundColor),
                Color.green(owner.mBackgroundColor),
                Color.blue(owner.mBackgroundColor));

        // The previews read the owner's color fields, so those fields must be set before this
        // rebuild.
        owner.updatePreviewList(owner.mWidgetForecast);

        owner.vpWidgetPreview.getAdapter().notifyDataSetChanged();
    }
}
