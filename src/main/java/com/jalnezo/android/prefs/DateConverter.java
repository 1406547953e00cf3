/*
 * Converts a Date to and from "yyyyMMdd-HHmmss" text so a reactive preference can store it as a
 * string. Both directions use the same formatter, so a stored value can be read back.
 */
package com.jalnezo.android.prefs;

import androidx.annotation.NonNull;

import com.f2prateek.rx.preferences2.Preference;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateConverter implements Preference.Converter<Date> {
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss");

    @Override
    public Date deserialize(@NonNull String serialized) {
        try {
            Date rv = format.parse(serialized);
            if (rv != null) return rv;
        } catch (ParseException ignored) { }
        // Text that cannot be parsed, or a null parse result, gives the epoch (Date(0)) instead of
        // an exception, so a corrupt stored value reads as 1970.
        return new Date(0);
    }

    @NonNull
    @Override
    public String serialize(@NonNull Date value) {
        return format.format(value);
    }
}
