/*
 * Maps a show's editing period onto a flat list of calendar rows, and reads and checks the hour
 * slots stored in the show's JSON. Period checks that both bounds are whole hours and converts a
 * row position into a heading flag, a date or an hour. period() prefers a stored period; otherwise
 * it spans every key under days, from midnight of the earliest day to 23:00 of the latest. Slots
 * live under days, then an ISO date key, then an hour key, and outside() counts non-empty slots
 * that a given period would exclude.
 */
package com.welritia.app;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Iterator;

import org.json.JSONObject;

/** Calendar geometry and overflow rules for a show. */
final class ShowCalendar {
    /** One inclusive, whole-hour editing period shown in the calendar. */
    static final class Period {
        final LocalDateTime from;
        final LocalDateTime to;
        final int count;
        /**
         * Hour rows on the first day, between its heading and the next day's heading; capped by
         * the total hour count for short periods.
         */
        final int firstDayHours;

        Period(LocalDateTime from, LocalDateTime to) throws IOException {
            if (from.getMinute() != 0 || from.getSecond() != 0 || from.getNano() != 0
                    || to.getMinute() != 0 || to.getSecond() != 0 || to.getNano() != 0)
                throw new IOException("Choose whole hours for the calendar");
            if (!to.isAfter(from)) throw new IOException("The end must be after the start");
            this.from = from;
            this.to = to;
            // Plus one because both ends are included, so 22:00 to 01:00 the next day gives 4 hour
            // rows.
            long hours = ChronoUnit.HOURS.between(from, to) + 1;
            // One heading row per day plus one row per hour.
            long rows = ChronoUnit.DAYS.between(from.toLocalDate(), to.toLocalDate()) + 1 + hours;
            // Guards the int cast below against overflow.
            if (rows > Integer.MAX_VALUE) throw new IOException("This period is too long to display");
            count = (int) rows;
            // From 22:00 to 01:00 the next day: rows = 2 + 4 = 6 and firstDayHours = min(24-22, 4)
            // = 2, giving heading, 22:00, 23:00, heading, 00:00, 01:00.
            firstDayHours = (int) Math.min(24 - from.getHour(), hours);
        }

        boolean contains(LocalDate day, int hour) {
            // Rejects hours outside 0 to 23 before atTime, which would throw for them.
            if (hour < 0 || hour > 23) return false;
            LocalDateTime slot = day.atTime(hour, 0);
            return !slot.isBefore(from) && !slot.isAfter(to);
        }

        boolean heading(int position) {
            checkPosition(position);
            // Later days take 25 rows each, a heading plus 24 hours, so with firstDayHours 2 the
            // headings fall at 0, 3, 28 and so on.
            return position == 0 ||
                    (position > firstDayHours && (position - firstDayHours - 1) % 25 == 0);
        }

        LocalDate date(int position) {
            checkPosition(position);
            // Offset 0 through the first day's rows, then one more per 25-row block; with
            // firstDayHours 2, position 4 gives (4-2-1)/25+1 = 1.
            long offset = position <= firstDayHours
                    ? 0 : (position - firstDayHours - 1) / 25 + 1;
            return from.toLocalDate().plusDays(offset);
        }

        LocalDateTime time(int position) {
            if (heading(position)) return null;
            // One above the clock hour because position 0 is the heading: from 22:00, position 1
            // gives 23, which becomes 22:00 after the -1; headings return null.
            int hour = position <= firstDayHours
                    ? from.getHour() + position
                    : (position - firstDayHours - 1) % 25;
            return date(position).atTime(hour - 1, 0);
        }

        private void checkPosition(int position) {
            if (position < 0 || position >= count) throw new IndexOutOfBoundsException("Invalid calendar row");
        }
    }

    static Period period(JSONObject show) throws Exception {
        // A stored period takes precedence over the day keys.
        if (show.has("period")) {
            JSONObject storedPeriod = show.getJSONObject("period");
            return new Period(LocalDateTime.parse(storedPeriod.getString("from")),
                    LocalDateTime.parse(storedPeriod.getString("to")));
        }
        JSONObject days = show.optJSONObject("days");
        // With no stored period and no day keys the show has no period, signalled by null.
        if (days == null || days.length() == 0) return null;
        LocalDate first = null;
        LocalDate last = null;
        for (Iterator<String> keys = days.keys(); keys.hasNext(); ) {
            // Keys must be ISO dates, or parse throws.
            LocalDate day = LocalDate.parse(keys.next());
            if (first == null || day.isBefore(first)) first = day;
            if (last == null || day.isAfter(last)) last = day;
        }
        // Ends at 23:00 because the last hour is inclusive; a single day yields 00:00 to 23:00,
        // which passes the end-after-start check.
        return new Period(first.atStartOfDay(), last.atTime(23, 0));
    }

    static void setPeriod(JSONObject show, Period period) throws Exception {
        // Stored as ISO strings, which period() reads back with LocalDateTime.parse.
        show.put("period", new JSONObject().put("from", period.from.toString())
                .put("to", period.to.toString()));
    }

    /**
     * Null if days, the date or the hour is missing; hour keys are plain decimals, such as "7",
     * not "07".
     */
    static JSONObject slot(JSONObject show, LocalDate day, int hour) {
        JSONObject days = show.optJSONObject("days");
        JSONObject hours = days == null ? null : days.optJSONObject(day.toString());
        return hours == null ? null : hours.optJSONObject(String.valueOf(hour));
    }

    /** Count content that would disappear if the period were reduced. */
    static int outside(JSONObject show, Period period) throws Exception {
        int count = 0;
        // Unlike slot, this throws if days, or a slot's text or file string, is missing.
        JSONObject days = show.getJSONObject("days");
        for (Iterator<String> dayKeys = days.keys(); dayKeys.hasNext(); ) {
            LocalDate day = LocalDate.parse(dayKeys.next());
            JSONObject hours = days.getJSONObject(day.toString());
            for (Iterator<String> hourKeys = hours.keys(); hourKeys.hasNext(); ) {
                String hour = hourKeys.next();
                JSONObject slot = hours.getJSONObject(hour);
                // A slot counts only when it falls outside the period and holds text or a file;
                // empty slots are not counted.
                if (!period.contains(day, Integer.parseInt(hour)) &&
                        (!slot.getString("text").isEmpty() || !slot.getString("file").isEmpty()))
                    count++;
            }
        }
        return count;
    }
}
