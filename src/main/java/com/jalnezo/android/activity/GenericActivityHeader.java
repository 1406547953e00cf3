package com.jalnezo.android.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.jalnezo.android.R;

public class GenericActivityHeader extends LinearLayout {
    private TextView titleTextView;

    public GenericActivityHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children from view_activity_header are added here, so init must run after inflation
        // finishes or findViewById returns null.
        LayoutInflater.from(getContext()).inflate(R.layout.view_activity_header, this);
    }

    /**
     * Initialize the title and icon of this header.
     *
     * @param title The title to display.
     * @param iconId The drawable resource of the icon. Hidden if null.
     * @param color The color of the title and the tint of the icon. Can be null.
     */
    public void init(String title, @Nullable @DrawableRes Integer iconId, @Nullable @ColorInt Integer color) {
        // The title view is looked up only here, so calling setTitle before any init fails on a
        // null field.
        titleTextView = findViewById(R.id.text_view);
        setTitle(title);

        ImageView iconView = findViewById(R.id.icon_view);
        if (iconId != null) {
            iconView.setImageDrawable(getResources().getDrawable(iconId, null));
            iconView.setVisibility(VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden icon takes no space.
            iconView.setVisibility(GONE);
        }

        // A null color keeps the layout's own text color and icon tint.
        if (color != null) {
            titleTextView.setTextColor(color);
            iconView.setImageTintList(ColorStateList.valueOf(color));
        }
    }

    public void init(@StringRes int titleResId, @Nullable @DrawableRes Integer iconId, @Nullable @ColorInt Integer color) {
        init(getResources().getString(titleResId), iconId, color);
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void init(@StringRes int titleResId) {
        init(titleResId, null, null);
    }

    public void init(@StringRes int titleResId, @DrawableRes Integer iconId) {
        init(titleResId, iconId, null);
    }
}
