// Stand-in for the host's API: formats dates in a user's time zone with the site's format.
package com.atlassian.confluence.core;

import com.atlassian.confluence.languages.LocaleManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatter {
    private final TimeZone timeZone;
    private final FormatSettingsManager formatSettingsManager;

    /**
     * The locale is ignored here, unlike in the real formatter.
     */
    public DateFormatter(TimeZone timeZone, FormatSettingsManager formatSettingsManager, LocaleManager localeManager) {
        this.timeZone = timeZone;
        this.formatSettingsManager = formatSettingsManager;
    }

    public String formatDateTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(formatSettingsManager.getDateTimeFormat());
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
