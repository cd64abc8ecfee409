/*
 * Static helpers for the app's screens: converting dates between fixed text patterns, looking up
 * error messages in string resources, highlighting search terms in TextViews, turning HTML into
 * clickable text, hiding the keyboard, showing toasts, validating input, reading the app version
 * and updating the launcher badge. linkifyHtml is the most involved path: it parses HTML, adds web
 * and phone links, swaps every URL span for DefensiveURLSpan and then highlights the search term.
 * DefensiveURLSpan blocks clicks on a fixed set of address prefixes. The only shared mutable state
 * is the Random used by timeStampRandomizer; every date method builds a new SimpleDateFormat on
 * each call.
 */
package pl.sybebex.floorplans.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.regex.Pattern;

import pl.sybebex.floorplans.Log;
import pl.sybebex.floorplans.R;
import pl.sybebex.floorplans.ui.activity.LoginActivity;
import pl.sybebex.floorplans.ui.samsungbadger.Badge;

public class UIUtils {

    public static final String HTML_BR = "<br>";

    public static final String STRING_EMPTY = "";

    public static final String DATE_PATTERN = "dd-MM-yyyy";
    public static final String DATE_PATTERN_4 = "MM.dd";
    public static final String DATE_PATTERN_3 = "yyyyMMddHHmm";
    public static final String DATE_PATTERN_2 = "yyyy-MM-dd";

    private static final String TIME_PATTERN = "HH:mm:ss";
    public static final String DATE_TIME_PATTERN = DATE_PATTERN + " " + TIME_PATTERN;
    public static final String DATE_TIME_PATTERN_2 = DATE_PATTERN_4 + " " + TIME_PATTERN;

    private static final String TAG = UIUtils.class.getSimpleName();

    /**
     * Parses a yyyy-MM-dd string; a ParseException is printed and the method returns null, so
     * callers must check the result.
     */
    public static Date convertStringToDate(String stringDate) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_PATTERN_2);
        Date date = null;
        try {
            date = simpleDateFormat.parse(stringDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Reads a yyyyMMddHHmm string and rewrites it as dd-MM-yyyy HH:mm:ss; the seconds are always
     * 00 because the input has none. Returns null when parsing fails.
     */
    public static String formatDate(String input) {
        SimpleDateFormat simpleDateFormat3 = new SimpleDateFormat(DATE_PATTERN_3);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_TIME_PATTERN);

        String formattedDate = null;

        try {

            Date date = simpleDateFormat3.parse(input);
            formattedDate = simpleDateFormat.format(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formattedDate;
    }

    public static String formatDate(long ts) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_TIME_PATTERN);
        return simpleDateFormat.format(new Date(ts));
    }

    public static String formatDateHours(long ts) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_TIME_PATTERN_2);
        return simpleDateFormat.format(new Date(ts));
    }

    public static String formatDateDays(long ts) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_PATTERN);
        return simpleDateFormat.format(new Date(ts));
    }

    private static final String UNKNOWN_APP_VER = "000";

    /**
     * Seeded from the clock when the class loads and shared by every call to timeStampRandomizer.
     */
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * Builds the resource name "<package>:string/error_code_<errCode>", so errCode "404" looks up
     * error_code_404. getIdentifier returns 0 when no such resource exists, getString(0) then
     * throws NotFoundException, and the generic default message read first is kept.
     */
    public static String getErrorMessageByErrCode(Context ctx, String errCode) {
        String msg = ctx.getString(R.string.error_code_default);

        try {
            msg = ctx.getString(
                    ctx.getResources().getIdentifier(
                            ctx.getPackageName() + ':' + "string/error_code_" + errCode,
                            null,
                            null
                    )
            );
        } catch (Resources.NotFoundException nfe) {
            Log.w(TAG, "Cannot find resource: " + nfe.getMessage(), nfe);
        }

        return msg;
    }

    public static String getErrorMessageByErrCode(Context ctx, int errCode) {
        return getErrorMessageByErrCode(ctx, "" + errCode);
    }

    public static boolean isEmpty(CharSequence s) {
        return TextUtils.isEmpty(s);
    }

    /**
     * Highlights every case-insensitive, non-overlapping match of toSearch. For t "Abcabc" and
     * toSearch "bc", spans cover 1–3 and 4–6, and the next search from 6 returns -1. A null t
     * leaves the view untouched; an empty toSearch just sets the plain text.
     */
    public static void setTextSpannable(TextView tv, String t, String toSearch, int backgroundColor) {
        if (t != null) {

            SpannableString s = new SpannableString(t);

            if (!TextUtils.isEmpty(toSearch)) {

                int start = t.toLowerCase().indexOf(toSearch.toLowerCase());

                while (start >= 0) {
                    // If lowercasing changes the string's length, an offset can run past the end;
                    // setSpan then throws, the loop stops, and the spans already set are kept.
                    try {
                        s.setSpan(new BackgroundColorSpan(backgroundColor), start, start + toSearch.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        start = t.toLowerCase().indexOf(toSearch.toLowerCase(), start + toSearch.length());
                    } catch (Exception ex) {
                        break;
                    }
                }
            }
            tv.setText(s);
        }
    }

    /**
     * Same search as setTextSpannable, but offsets are taken from the rendered text after
     * Html.fromHtml, so tags never count toward positions or matches.
     */
    public static void setTextSpannableHtml(TextView tv, String t, String toSearch, int backgroundColor) {

        if (t != null) {

            Spanned text = Html.fromHtml(t);
            SpannableString buffer = new SpannableString(text);
            if (!TextUtils.isEmpty(toSearch)) {

                int start = text.toString().toLowerCase().indexOf(toSearch.toLowerCase());

                while (start >= 0) {
                    try {
                        buffer.setSpan(new BackgroundColorSpan(backgroundColor), start, start + toSearch.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        start = text.toString().toLowerCase().indexOf(toSearch.toLowerCase(), start + toSearch.length());
                    } catch (Exception ex) {
                        break;
                    }
                }
            }
            tv.setText(buffer);
        }

    }

    /**
     * Returns null or empty input unchanged instead of calling replace.
     */
    public static String replaceNextLine(String htmlText, String htmlTextLineNext) {
        return !TextUtils.isEmpty(htmlText) ? htmlText.replace("\n", htmlTextLineNext) : htmlText;
    }

    private final static String phoneRegex = "^(?:[0+]48)?\\d{9}$";
    /**
     * Optional two-digit country code (with optional plus and space), then either three groups of
     * three digits or a 2-3-2-2 layout with optional brackets around the first pair; separators
     * may be nothing, a hyphen or a space. "601 234 567" matches the first form, "(12) 345-67-89"
     * the second.
     */
    private final static String phoneRegex2 = "(\\+?[0-9]{2} ?)?((([0-9]{3}(|\\-| )){2}[0-9]{3})|(\\(?[0-9]{2}\\)?(|\\-| )[0-9]{3}(|\\-| )[0-9]{2}(|\\-| )[0-9]{2}))";

    private final static Pattern phoneMatcher = Pattern.compile(phoneRegex);
    private final static Pattern phoneMatcher2 = Pattern.compile(phoneRegex2);

    public static Spannable linkifyHtml(String htmlText, int flags, String toSearch, int backgroundColor, String htmlTextLineNext) {

        if (!TextUtils.isEmpty(htmlText)) {
            // Newlines are replaced before parsing because Html.fromHtml collapses raw line
            // breaks.
            htmlText = htmlText.replace("\n", htmlTextLineNext);
        }

        Spanned text = Html.fromHtml(htmlText);
        // The anchors from the HTML are captured before the mask-based Linkify pass, which clears
        // existing URLSpans from the buffer.
        URLSpan[] currentSpans = text.getSpans(0, text.length(), URLSpan.class);
        SpannableString buffer = new SpannableString(text);

        // Linkify html text - web
        Linkify.addLinks(buffer, flags);

        // Linkify html text - phone
        Linkify.addLinks(buffer, phoneMatcher2, "tel:");

        // Addresses written as plain text get the same intranet check as the HTML anchors below.
        for (URLSpan span : buffer.getSpans(0, buffer.length(), URLSpan.class)) {
            int start = buffer.getSpanStart(span);
            int end = buffer.getSpanEnd(span);
            buffer.removeSpan(span);
            // Replacement keeps the same start and end so the visible link text is unchanged.
            buffer.setSpan(new DefensiveURLSpan(span.getURL()), start, end, 0);
        }

        for (URLSpan span : currentSpans) {

            Log.d(TAG, "linkifyHtml " + span.getURL());

            int end = text.getSpanEnd(span);
            int start = text.getSpanStart(span);
            // This code could be a little stricter in its definition of
            // what URLs to replace (e.g., look at the text at the given
            // span and regex against something to be sure it really
            // should be replaced)
            String replaceUrl = span.getURL();
            if (replaceUrl.startsWith("www.")) {
                replaceUrl = replaceUrl.replaceFirst("www.", "http://www.");
            }
            buffer.setSpan(new DefensiveURLSpan(replaceUrl), start, end, 0);
        }
        // Unlike setTextSpannable, only the first match is highlighted; offsets from text line up
        // with buffer because buffer holds the same characters.
        if (!TextUtils.isEmpty(toSearch)) {
            int start = text.toString().toLowerCase().indexOf(toSearch.toLowerCase());
            if (start != -1) {
                buffer.setSpan(new BackgroundColorSpan(backgroundColor), start, start + toSearch.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
        return buffer;
    }

    /**
     * nextDouble lies in [0, 1), so the random branch subtracts between 0 and 8,640,000,000 ms,
     * which is up to 100 days before now.
     */
    public static Long timeStampRandomizer(boolean isRandomData) {
        Long rng;
        if (!isRandomData) {
            rng = System.currentTimeMillis();
        } else {
            rng = System.currentTimeMillis() - (long) (random.nextDouble() * 8640000000l);
        }

        return rng;
    }

    /**
     * Hides the keyboard attached to the view's window and drops the view's focus; any failure,
     * such as a null service or view, is only printed.
     */
    public static void hideSoftInput(View v, Context ctx) {
        try {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            v.clearFocus();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the window's soft input mode so the keyboard starts hidden; this does not take a View.
     */
    public static void hideSoftInput(Activity ctx) {

        try {
            ctx.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Compares ddMMyy strings for the timestamp and the current day. When they match, only
     * HH:mm:ss is returned; otherwise the full dd-MM-yyyy HH:mm:ss. MONTH is zero-based, hence the
     * +1.
     */
    public static String formatDateRecognizeToday(long timestamp) {
        Date updateDate = new Date(timestamp);
        String lastUpdate = new SimpleDateFormat("ddMMyy")
                .format(updateDate);
        Calendar calendar = new GregorianCalendar();
        String today = String.format("%02d%02d%02d",
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.YEAR) % 100
        );

        String dateFormatted;
        if (today.equals(lastUpdate)) {
            dateFormatted = new SimpleDateFormat(TIME_PATTERN).format(updateDate);
        } else {
            dateFormatted = new SimpleDateFormat(DATE_TIME_PATTERN).format(updateDate);
        }
        return dateFormatted;
    }

    public static boolean isHoneycomb() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Accepts lowercase letters only and a final domain part of 2 to 4 letters; a null email
     * throws NullPointerException.
     */
    public static boolean validateEmail(String email) {
        return email.matches("^[a-z0-9_\\+-]+(\\.[a-z0-9_\\+-]+)*@[a-z0-9-]+(\\.[a-z0-9-]+)*\\.([a-z]{2,4})$");
    }

    /**
     * Exactly nine digits, with no country prefix, spaces or separators.
     */
    public static boolean validateMsisdn(String msisdn) {
        return msisdn.matches("[0-9]{9}");
    }

    public static void showToast(Context ctx, String string) {
        Toast.makeText(ctx, string, Toast.LENGTH_LONG).show();
    }

    public static void showNotImplemented(Context ctx) {
        showToast(ctx, "Not implemented yet");
    }

    public static void showToast(Context ctx, int id) {
        Toast.makeText(ctx, id, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns "versionName (versionCode)", for example "1.2 (12)". It falls back to "000" when ctx
     * is null or the package cannot be found.
     */
    public static String getAppVer(Context ctx) {
        String appVer = UNKNOWN_APP_VER;
        if (ctx != null) {
            try {
                PackageManager manager = ctx.getPackageManager();
                PackageInfo info = manager.getPackageInfo(
                        ctx.getPackageName(), 0);
                appVer = String.format("%s (%d)", info.versionName,
                        info.versionCode);
            } catch (PackageManager.NameNotFoundException nnfe) {
                appVer = UNKNOWN_APP_VER;
            }

        }

        return appVer;
    }

    /**
     * Decodes base64 data without throwing; returns null for null or invalid input.
     *
     * @param base64String data to be decoded
     * @return decoded string
     */
    public static String getDecodedStringBase64(String base64String) {
        String decodedString = null;

        if (base64String != null) {
            try {
                byte[] decoderBuffer = Base64.decode(base64String.getBytes(), Base64.DEFAULT);
                decodedString = new String(decoderBuffer);
            } catch (IllegalArgumentException iae) {
                // ignore invalid Base64 data
            }
        }


        return decodedString;
    }

    /**
     * Does nothing on launchers where badging is unsupported. It updates an existing badge record,
     * or creates one that names this package and LoginActivity before saving it. Every exception
     * is swallowed, so badge problems never reach the caller.
     */
    public static void setBadgeCounter(Context ctx, int badgeInd) {

        Log.d(TAG, "setBadgeCounter: " + badgeInd);
        try {

            if (Badge.isBadgingSupported(ctx)) {
                Badge badge = Badge.getBadge(ctx);
                if (badge != null) {
                    badge.mBadgeCount = badgeInd;
                    badge.update(ctx);
                } else {
                    badge = new Badge();
                    badge.mPackage = ctx.getPackageName();
                    badge.mClass = LoginActivity.class.getName();
                    badge.mBadgeCount = badgeInd; // put count 1, 2 etc..
                    badge.save(ctx);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Implementation of {@link android.text.style.URLSpan} that is disabling links for selected prefixes
     */
    private static class DefensiveURLSpan extends URLSpan {

        /**
         * Matching is by plain, case-sensitive startsWith, so an address counts only if it begins
         * with one of these exact strings, scheme included.
         */
        private static final ArrayList<String> URL_DISABLING_LIST = new ArrayList<String>(Arrays.asList(
                "http://intranet-a.example/", "http://intranet-b.example/", "http://intranet-c.example/", "http://intranet-d.example/"
        ));

        public DefensiveURLSpan(String url) {
            super(url);
        }

        /**
         * On a listed prefix the click shows a toast and returns without opening anything. Other
         * links use URLSpan's default handling, which starts an activity for the address.
         */
        @Override
        public void onClick(View widget) {
            try {
                Log.d(TAG, "DefensiveURLSpan!");

                for (String urlPrefix : URL_DISABLING_LIST) {
                    if (this.getURL().startsWith(urlPrefix)) {
                        UIUtils.showToast(widget.getContext(), R.string.no_intranet_link);
                        return;
                    }
                }

                super.onClick(widget);
            } catch (ActivityNotFoundException anfe) {
                Log.w(TAG, "ActivityNotFoundException for " + this.getURL());
            }
        }
    }
}
