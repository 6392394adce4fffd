/*
 * Realm-stored trip with its days, deletion flag, map ISO codes and start and end dates. JSON
 * supplies starts_on and ends_on as strings in Ignore fields, so updateDates must run after
 * parsing to turn them into the persisted Date fields; both deserializers in this package do that.
 * Formatted date strings and the start Calendar are computed lazily from those Dates and cached in
 * Ignore fields. getMissingMaps compares the ISO codes collected through addIsoCodes against a set
 * of installed maps.
 */
package com.brilabex.aura.travel.api;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.brilabex.aura.resources.ResourceManager;
import com.brilabex.aura.travel.BrilabexTravelDownloader;
import com.brilabex.aura.utils.RealmString;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

public class BrilabexTravelTripDetail extends RealmObject {
    @Expose
    @SerializedName("id")
    private String mId;
    @Expose
    @SerializedName("name")
    private String mName;
    /**
     * Realm does not persist this raw string; only the Date produced by updateDates is kept.
     */
    @Ignore
    @Expose
    @SerializedName("starts_on")
    private String mStart;
    @Ignore
    @Expose
    @SerializedName("ends_on")
    private String mEnd;
    @Expose
    @SerializedName("days")
    private RealmList<BrilabexTravelTripDay> mDays;
    @Expose
    @SerializedName("is_deleted")
    private boolean mIsDeleted;

    /**
     * Upper-cased ISO codes without repeats, filled only through addIsoCodes and never from JSON.
     */
    private RealmList<RealmString> mIsoCodes;
    private Date mStartDate;
    private Date mEndDate;

    /**
     * Cache for getStart; null or empty means the value has not been computed yet.
     */
    @Ignore
    private String mStartFormatted;
    @Ignore
    private String mEndFormatted;
    /**
     * Cache for getStartCalendar; it is not rebuilt if mStartDate changes afterwards.
     */
    @Ignore
    private Calendar mStartCalendar;

    public BrilabexTravelTripDetail() {
        super();

        // Gson calls this no-argument constructor, so a freshly parsed trip already has an empty
        // list that addIsoCodes and getMissingMaps can use.
        mIsoCodes = new RealmList<>();
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getStart() {
        // A null date formats to null, so the check lets a later call retry once a date exists.
        if(TextUtils.isEmpty(mStartFormatted)) {
            mStartFormatted = getFormattedDate(mStartDate);
        }

        return mStartFormatted;
    }

    public Calendar getStartCalendar() {
        if(mStartCalendar == null) {
            Calendar calendar = Calendar.getInstance();
            // Calendar.setTime with a null mStartDate throws NullPointerException, so this
            // requires updateDates to have produced a start date.
            calendar.setTime(mStartDate);
            mStartCalendar = calendar;
        }

        return mStartCalendar;
    }

    public String getEnd() {
        if(TextUtils.isEmpty(mEndFormatted)) {
            mEndFormatted = getFormattedDate(mEndDate);
        }

        return mEndFormatted;
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    public RealmList<BrilabexTravelTripDay> getDays() {
        return mDays;
    }

    private String getFormattedDate(Date date) {
        String formattedDate = null;

        if(date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            // Calendar months are zero-based, so one is added: a date in March passes month 3. Day
            // (1 to 31) and month (1 to 12) fit in a byte, while the year is passed as an int.
            formattedDate = ResourceManager.nativeFormatDate((byte)calendar.get(Calendar.DAY_OF_MONTH), (byte)(calendar.get(Calendar.MONTH)+1), calendar.get(Calendar.YEAR));
        }

        return formattedDate;
    }

    void updateDates() {
        // Must run after Gson has filled mStart and mEnd; how an unparsable string is handled is
        // up to parseBrilabexTravelDate.
        mStartDate = BrilabexTravelDownloader.parseBrilabexTravelDate(mStart);
        mEndDate = BrilabexTravelDownloader.parseBrilabexTravelDate(mEnd);
    }

    public void addIsoCodes(List<String> isoCodes) {
        // Skips null entries, upper-cases the rest and adds each code once; duplicate detection
        // depends on how RealmString defines equals.
        for(String isoCode : isoCodes) {
            if(isoCode != null) {
                RealmString realmString = new RealmString(isoCode.toUpperCase());

                if(!mIsoCodes.contains(realmString)) {
                    mIsoCodes.add(realmString);
                }
            }
        }
    }

    /**
     * Returns the trip's map iso codes that are not in the given set
     * @param installedMaps Set with installed maps iso codes
     * @return List with missing maps iso codes
     */
    public List<String> getMissingMaps(Set<String> installedMaps) {
        List<String> missingMaps = new ArrayList<>();

        // A null list gives an empty result instead of an exception.
        if(mIsoCodes != null) {
            for (RealmString realmString : mIsoCodes) {
                // Stored codes are upper-case, so installedMaps needs upper-case codes for them to
                // match.
                String isoCode = realmString.toString();

                // Keeps stored order, e.g. stored DE and FR with installed {DE} returns [FR].
                if (!installedMaps.contains(isoCode)) {
                    missingMaps.add(isoCode);
                }
            }
        }

        return missingMaps;
    }

    public static class Deserializer implements JsonDeserializer<BrilabexTravelTripDetail> {
        @Override
        public BrilabexTravelTripDetail deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject wrapper = json.getAsJsonObject();
            JsonObject data = wrapper.getAsJsonObject("data");
            // The trip is expected at data.trip; without data, the lookup of trip throws
            // NullPointerException.
            JsonObject trip = data.getAsJsonObject("trip");

            BrilabexTravelTripDetail tripDetail = new Gson().fromJson(trip, new TypeToken<BrilabexTravelTripDetail>(){}.getType());
            // Required because the plain Gson only fills the raw date strings; without this call
            // the dates stay null and getStartCalendar throws.
            tripDetail.updateDates();

            return tripDetail;
        }
    }
}
