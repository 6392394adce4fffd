/*
 * Holds the display data for one day of a trip: the day's date text, computed once in the
 * constructor from the trip start plus a day offset, the show-route flag and the day record.
 */
package com.brilabex.aura.favorites.pager.trips;

import android.annotation.SuppressLint;

import com.brilabex.aura.travel.api.BrilabexTravelTripDay;
import com.brilabex.aura.utils.BrilabexTextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressLint("SimpleDateFormat")
public class TripDayHeader {

    /**
     * The pattern gives the full weekday name, a two-digit day and the short month name in the
     * default locale, which capitalizeEachWord then capitalizes.
     */
    private static final SimpleDateFormat DATE_FORMAT_TRIP_DAY_HEADER = new SimpleDateFormat("EEEE, dd MMM");

    private final String mDate;
    private final boolean mShowRouteVisible;
    private final BrilabexTravelTripDay mBrilabexTravelTripDay;

    public TripDayHeader(Calendar tripStart, int dayOffset, boolean showRouteVisible, BrilabexTravelTripDay brilabexTravelTripDay) {
        mDate = formatTripDayDate(tripStart, dayOffset);
        mShowRouteVisible = showRouteVisible;
        mBrilabexTravelTripDay = brilabexTravelTripDay;
    }

    public String getDate() {
        return mDate;
    }

    public BrilabexTravelTripDay getBrilabexTravelTripDay() {
        return mBrilabexTravelTripDay;
    }

    public boolean isShowRouteVisible() {
        return mShowRouteVisible;
    }

    private String formatTripDayDate(Calendar date, int addDays) {
        if (date != null) {
            // Cloning leaves the caller's calendar unchanged, so one trip-start calendar can be
            // reused for every offset; offset 0 is the start day, 2 is two days later, and add
            // carries over month ends.
            Calendar targetDate = (Calendar) date.clone();
            targetDate.add(Calendar.DATE, addDays);
            return BrilabexTextUtils.capitalizeEachWord(DATE_FORMAT_TRIP_DAY_HEADER.format(targetDate.getTime()));
        } else {
            // A null trip start gives a null date text instead of failing.
            return null;
        }
    }
}
