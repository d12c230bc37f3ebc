/*
 * Holds one promotion's time window, SKU, localized text and integrity hash, all built from
 * downloaded strings. Each date getter parses with a fresh format, in UTC or the device zone
 * according to the timezone field. isValid rejects unparsable dates, unknown timezones and missing
 * SKUs. It also rejects rows whose hash does not match an MD5 over the fields.
 */
package com.mobile.bizo.promotion;

import android.content.Context;

import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.LocaleHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PromotionData {

    private enum Timezone {
        UTC("utc"),
        LOCAL("local")
        ;
        private String name;
        Timezone(String name) {
            this.name = name;
        }
        /**
         * Matches the constant names case-insensitively, so utc and UTC both give UTC. Anything
         * else, or null, gives null, which makes isValid fail.
         */
        static Timezone fromName(String name) {
            if (name == null) {
                return null;
            }
            for (Timezone timezone : Timezone.values()) {
                if (timezone.name().equalsIgnoreCase(name)) {
                    return timezone;
                }
            }
            return null;
        }
    }

    /**
     * Has no zone suffix; the time zone comes from createFormat instead.
     */
    private static String datePattern = "yyyy-MM-dd'T'HH:mm:ss";
    private String start;
    private String end;
    private Timezone timezone;
    private String sku;
    private String text;
    private Map<String, String> textByLocale;
    private String hash;

    public PromotionData(String start, String end, String timezone, String sku, String text, Map<String, String> textByLocale, String hash) {
        this.start = start;
        this.end = end;
        this.timezone = Timezone.fromName(timezone);
        this.sku = sku;
        this.text = text;
        this.textByLocale = textByLocale;
        this.hash = hash;
    }

    public String getStart() {
        return start;
    }

    /**
     * Returns null instead of throwing when start does not match the pattern.
     */
    public Date getStartDate() {
        try {
            return createFormat().parse(start);
        } catch (ParseException e) {
            return null;
        }
    }

    public Date getEndDate() {
        try {
            return createFormat().parse(end);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A new SimpleDateFormat per call avoids sharing a formatter that is not thread-safe. LOCAL
     * keeps the device's default time zone.
     */
    protected SimpleDateFormat createFormat() {
        SimpleDateFormat format = new SimpleDateFormat(datePattern);
        if (timezone == Timezone.UTC) {
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        return format;
    }

    /**
     * Both bounds are exclusive.
     */
    public boolean isActive() {
        Date now = new Date();
        boolean result = now.after(getStartDate()) && now.before(getEndDate());
        return result;
    }

    public String getSku() {
        return sku;
    }

    public String getText(Context context) {
        return localize(textByLocale, text);
    }

    /**
     * Tries the current language, then the empty-string entry from the plain text key, then input.
     * %start and %end are then replaced with short date-time strings in the default locale.
     */
    private String localize(Map<String, String> localization, String input) {
        String result = localization.get(LocaleHelper.getCurrentLanguage());
        if (result == null) {
            result = localization.get("");
        }
        if (result == null) {
            result = input;
        }
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        result = result.replaceAll("%start", dateFormat.format(getStartDate()));
        result = result.replaceAll("%end", dateFormat.format(getEndDate()));
        return result;
    }

    public boolean isValid() {
        if (getStartDate() == null || getEndDate() == null) {
            return false;
        }
        if (timezone == null) {
            return false;
        }
        if (getSku() == null) {
            return false;
        }
        // The input uses the lowercase name field, such as utc, not the constant name; a null hash
        // never matches.
        String hashSum = start + "PROMO_SALT_1" + end + "PROMO_SALT_2" + timezone.name + "PROMO_SALT_3" + sku;
        return HashHelper.calculateMD5(hashSum).equals(hash);
    }
}
