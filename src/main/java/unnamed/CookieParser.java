/*
 * Static helpers for cookie and header text: they take a host or parent domain from a URL, turn
 * several textual date layouts into epoch milliseconds in GMT, and split header values into
 * tokens. nextToken and parsePair each return one token and store the unread tail in the shared
 * static remainder. A later call reads that tail back through nextToken(), through getRemainder(),
 * or by passing it in again. parsePair itself depends on this by calling nextToken twice in a row.
 * Since remainder is a single static field, every parsing call replaces what the previous one
 * left, so callers must read it before the next call.
 */
package unnamed;

import java.util.Calendar;
import java.util.TimeZone;

public final class CookieParser {

    /**
     * Three-letter month abbreviations; parseMonth returns the matching index, so their order
     * gives the zero-based month numbers Calendar expects.
     */
    private static String[] monthNames = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    // text left over after the last nextToken/parsePair call
    private static String remainder;

    /**
     * Writes the same names into the shared static array; instances hold no state of their own.
     */
    public CookieParser() {
        monthNames[0] = "Jan";
        monthNames[1] = "Feb";
        monthNames[2] = "Mar";
        monthNames[3] = "Apr";
        monthNames[4] = "May";
        monthNames[5] = "Jun";
        monthNames[6] = "Jul";
        monthNames[7] = "Aug";
        monthNames[8] = "Sep";
        monthNames[9] = "Oct";
        monthNames[10] = "Nov";
        monthNames[11] = "Dec";
    }

    // host part of a URL, without scheme, port, path or query
    public static String getHost(String url) {
        // Null or empty input yields null rather than an empty host.
        if (url == null || url.length() <= 0) {
            return null;
        }

        int hostStart;
        int portEnd;
        // Without "//" the host starts at 0, or at 1 when the text begins with a dot, so ".b.c"
        // yields "b.c".
        if ((hostStart = url.indexOf("//")) < 0) {
            if (url.charAt(0) == '.') {
                hostStart = 1;
            } else {
                hostStart = 0;
            }
        } else {
            // Skip both slashes so the host begins right after them.
            hostStart += 2;
        }

        int pathStart;
        // The host ends at the earliest of '/', '?' or ':' after its start, or at the end of the
        // string when none occurs.
        if ((pathStart = url.indexOf('/', hostStart)) < 0) {
            pathStart = url.length();
        }

        int queryStart;
        if ((queryStart = url.indexOf('?', hostStart)) < 0) {
            queryStart = url.length();
        }

        int portStart;
        if (queryStart < pathStart) {
            pathStart = queryStart;
        }

        // The ':' search also starts at the host, so a scheme's colon before "//" is not taken for
        // a port.
        if ((portStart = url.indexOf(':', hostStart)) < 0) {
            portEnd = url.length();
        } else {
            portEnd = portStart;
        }

        if (portEnd < pathStart) {
            pathStart = portEnd;
        }

        // Example: "//a.b.c:80/p?q" gives hostStart 2, '/' at 10, '?' at 12 and ':' at 7, so the
        // result is substring(2, 7), "a.b.c".
        return url.substring(hostStart, pathStart);
    }

    // host of a URL with its first label removed
    public static String getDomain(String url) {
        if (url == null || url.length() <= 0) {
            return null;
        }

        int hostStart;
        int pathStart;
        // Unlike getHost, a leading dot is kept and only '/' or ':' ends the host; '?' is not
        // checked, so a query with no path stays in the host text.
        if ((hostStart = url.indexOf("//")) < 0) {
            hostStart = 0;
        } else {
            hostStart += 2;
        }

        if ((pathStart = url.indexOf('/', hostStart)) < 0) {
            pathStart = url.length();
        }

        int portStart;
        if ((portStart = url.indexOf(':', hostStart)) >= 0 && portStart < pathStart) {
            pathStart = portStart;
        }

        // An empty host, as in "//:80", gives null.
        if (pathStart - hostStart <= 0) {
            return null;
        }

        // The substring is taken only when the host is not already the whole string.
        if (hostStart > 0 || pathStart != url.length()) {
            url = url.substring(hostStart, pathStart);
        }

        // The first '.' must lie past index 0: "a.b.c" gives "b.c", while a single label or a host
        // starting with '.' gives null.
        hostStart = url.indexOf('.');
        if (0 < hostStart) {
            return url.substring(hostStart + 1);
        }

        return null;
    }

    /**
     * Compares against each abbreviation with DataInputReader.equalStrings; a name matching none
     * returns 0, the index of January.
     */
    private static int parseMonth(String month) {
        for (int i = 0; i <= 11; ++i) {
            if (DataInputReader.equalStrings(month, monthNames[i])) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Returns epoch milliseconds for the parsed GMT time. It returns 0 for empty or too-short
     * text, for several parse failures, and for fields out of range.
     */
    public static long parseDate(String date) {
        if (date == null || date.length() <= 0) {
            return 0L;
        }

        String trimmed = date.trim();
        int pos = 0;
        int day = 0;
        int month = 0;
        int year = 0;
        int hour = 0;
        int minute = 0;
        int second = 0;
        // The calendar starts at the current time in GMT and is overwritten field by field below.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        int start;
        // A comma selects the layout with the day before the month. Without one, a leading digit
        // selects the numeric layout and anything else the weekday-month-day layout.
        if ((start = trimmed.indexOf(',', 0)) < 0) {
          try {
            int firstChar;
            if ((firstChar = trimmed.charAt(0)) >= '0' && firstChar <= '9') {
                // either a plain number or YYYY.MM.DDTHH:MM:SS
                if (trimmed.indexOf('T') <= 0) {
                    // Text with no 'T' after its first character is taken as an epoch value
                    // already, e.g. "12345" returns 12345; non-digits throw and reach the catch,
                    // which returns 0.
                    return Long.parseLong(trimmed);
                }

                // At least 21 characters are needed before the fields are split.
                if (trimmed.length() < 21) {
                    return 0L;
                }

                pos = trimmed.indexOf('.', 0);
                year = Integer.parseInt(trimmed.substring(0, pos).trim());
                start = pos + 1;
                pos = trimmed.indexOf('.', start);
                // Months arrive 1-based here, so "05" becomes Calendar month 4.
                month = Integer.parseInt(trimmed.substring(start, pos).trim()) - 1;
                start = pos + 1;
                pos = trimmed.indexOf('T', start);
                day = Integer.parseInt(trimmed.substring(start, pos).trim());
                start = pos + 1;
                pos = trimmed.indexOf(':', start);
                hour = Integer.parseInt(trimmed.substring(start, pos).trim());
                start = pos + 1;
                pos = trimmed.indexOf(':', start);
                minute = Integer.parseInt(trimmed.substring(start, pos).trim());
                start = pos + 1;
                // Seconds are exactly the two characters after the last ':'; anything following
                // them is ignored.
                second = Integer.parseInt(trimmed.substring(start, start + 2).trim());
            } else {
                // "Wdy Mon DD HH:MM:SS ..."
                if (trimmed.length() < 24) {
                    return 0L;
                }

                // The first word is skipped unchecked; the month name is the second word.
                pos = trimmed.indexOf(' ', 0);
                start = pos + 1;
                pos = trimmed.indexOf(' ', start);
                month = parseMonth(trimmed.substring(start, pos).trim());
                start = pos + 1;
                pos = trimmed.indexOf(' ', start);
                day = Integer.parseInt(trimmed.substring(start, pos).trim());
                start = pos + 1;
                pos = trimmed.indexOf(':', start);
                hour = Integer.parseInt(trimmed.substring(start, pos).trim());
                start = pos + 1;
                pos = trimmed.indexOf(':', start);
                minute = Integer.parseInt(trimmed.substring(start, pos).trim());
                start = pos + 1;
                second = Integer.parseInt(trimmed.substring(start, start + 2).trim());
                // The year is the last space-separated word, so it must follow the time.
                year = Integer.parseInt(trimmed.substring(trimmed.lastIndexOf(' ') + 1).trim());
            }
          } catch (RuntimeException ex) {
            // Any runtime failure in either comma-free layout, such as a missing delimiter making
            // substring throw or a non-numeric field, yields 0.
            return 0L;
          }
        } else {
            // "Wdy, DD Mon YYYY HH:MM:SS" or "Wdy, DD-Mon-YYYY HH:MM:SS"
            ++start;
            // At least 18 characters must remain after the comma.
            if (trimmed.length() - start < 18) {
                return 0L;
            }

            char delimiter = ' ';
            // If any '-' follows the comma, '-' separates day, month and year; otherwise spaces
            // do. The year always ends at a space.
            if ((pos = trimmed.indexOf('-', start)) > 0) {
                delimiter = '-';
            }

            // The delimiter must occur after the comma for a day field to exist.
            if ((pos = trimmed.indexOf(delimiter, start)) <= 0) {
                return 0L;
            }

            try {
                day = Integer.parseInt(trimmed.substring(start, pos).trim());
                start = pos + 1;
                pos = trimmed.indexOf(delimiter, start);
                month = parseMonth(trimmed.substring(start, pos).trim());
                start = pos + 1;
                pos = trimmed.indexOf(' ', start);
                year = Integer.parseInt(trimmed.substring(start, pos).trim());
                start = pos + 1;
                pos = trimmed.indexOf(':', start);
                hour = Integer.parseInt(trimmed.substring(start, pos).trim());
                start = pos + 1;
                pos = trimmed.indexOf(':', start);
                minute = Integer.parseInt(trimmed.substring(start, pos).trim());
                start = pos + 1;
                second = Integer.parseInt(trimmed.substring(start, start + 2).trim());
            }
            catch (NumberFormatException ex) {
                // A bad number leaves that field and all later ones at 0, so the range check below
                // decides whether 0 is returned.
                ex.printStackTrace();
            }
        }

        // Years before 1970 and any field outside its calendar range give 0. A day such as 31 in a
        // 30-day month passes here, and Calendar's default lenient mode rolls it into the next
        // month.
        if (second < 0 || second > 59 || minute < 0 || minute > 59 || hour < 0 || hour > 23 ||
                day < 1 || day > 31 || month < 0 || month > 11 || year < 1970) {
            return 0L;
        }

        // Every field down to milliseconds is set, so nothing from the time getInstance captured
        // is left in the result.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime().getTime();
    }

    /**
     * Returns the next token of a header value, or null when only separators remain. With
     * stopAtSemicolon a bare token runs to the next ';' and keeps ',' and '=' inside it; otherwise
     * ',' and '=' end it too. The text after the character that ended the token goes into
     * remainder.
     */
    public static String nextToken(String input, boolean stopAtSemicolon) {
        if (input == null || input.length() <= 0) {
            return null;
        }

        input = input.trim();
        int pos = 0;
        int len = input.length();

        int start;
        int end;

        // Whitespace, ',', ';' and '=' are skipped, and so are parenthesized comments, until a
        // token start is found.
        while (true) {
            char c;
            if (pos < len && ((c = input.charAt(pos)) == ' ' || c == '\t' || c == '\r' || c == '\n' ||
                    c == ',' || c == ';' || c == '=')) {
                ++pos;
                continue;
            }

            if (pos >= len) {
                return null;
            }

            // A quoted token excludes its quotes. A backslash skips the next character so an
            // escaped quote does not end the token, but the backslash itself stays in the result.
            if (input.charAt(pos) == '"') {
                start = pos + 1;
                for (pos = start; pos < len; ++pos) {
                    if (input.charAt(pos) == '"') {
                        break;
                    }

                    if (input.charAt(pos) == '\\' && pos + 1 < len) {
                        ++pos;
                    }
                }

                end = pos;
            } else if (input.charAt(pos) == '<') {
                start = pos + 1;

                for (pos = start; pos < len; ++pos) {
                    if (input.charAt(pos) == '>') {
                        break;
                    }

                    if (input.charAt(pos) == '\\' && pos + 1 < len) {
                        ++pos;
                    }
                }

                end = pos;
            } else if (input.charAt(pos) == '(') {
                // skip a parenthesized comment and keep looking
                for (++pos; pos < len; ++pos) {
                    if (input.charAt(pos) == ')') {
                        break;
                    }

                    if (input.charAt(pos) == '\\' && pos + 1 < len) {
                        ++pos;
                    }
                }
                continue;
            } else {
                start = pos;
                if (stopAtSemicolon) {
                    while (pos < len) {
                        if (input.charAt(pos) == ';') break;
                        ++pos;
                    }
                } else {
                    while (pos < len) {
                        if (input.charAt(pos) == ',' || input.charAt(pos) == ';' ||
                                input.charAt(pos) == '=') {
                            break;
                        }
                        ++pos;
                    }
                }

                end = pos;
            }
            break;
        }

        String token = input.substring(start, end);

        // The character at pos ended the token, so it is skipped before the rest is stored; e.g.
        // "a=b" with stopAtSemicolon false returns "a" and leaves "b".
        if (pos < len) {
            ++pos;
            remainder = input.substring(pos, len);
        } else {
            // Used-up input leaves an empty remainder, never null.
            remainder = "";
        }

        return token;
    }

    /**
     * Cuts off the text up to the next ';' and splits it into name and value. Returns null for
     * empty input or input made only of ';'.
     */
    static CookiePair parsePair(String pair) {
        if (pair == null || pair.length() <= 0) {
            return null;
        }

        pair = pair.trim();
        int pos = 0;
        int len = pair.length();

        int start;
        int end;

        while (true) {
            // Only ';' is skipped here; spaces left at the start of the segment are trimmed later
            // by nextToken.
            if (pos < len && pair.charAt(pos) == ';') {
                ++pos;
                continue;
            }

            if (pos >= len) {
                return null;
            }

            if (pair.charAt(pos) == '"') {
                start = pos + 1;
                for (pos = start; pos < len; ++pos) {
                    if (pair.charAt(pos) == '"') {
                        break;
                    }

                    if (pair.charAt(pos) == '\\' && pos + 1 < len) {
                        ++pos;
                    }
                }

                end = pos;
            } else if (pair.charAt(pos) == '<') {
                start = pos + 1;

                for (pos = start; pos < len; ++pos) {
                    if (pair.charAt(pos) == '>') {
                        break;
                    }

                    if (pair.charAt(pos) == '\\' && pos + 1 < len) {
                        ++pos;
                    }
                }

                end = pos;
            } else if (pair.charAt(pos) == '(') {
                // skip a parenthesized comment and keep looking
                for (++pos; pos < len; ++pos) {
                    if (pair.charAt(pos) == ')') {
                        break;
                    }

                    if (pair.charAt(pos) == '\\' && pos + 1 < len) {
                        ++pos;
                    }
                }
                continue;
            } else {
                start = pos;

                while (pos < len) {
                    if (pair.charAt(pos) == ';') {
                        break;
                    }
                    ++pos;
                }

                end = pos;
            }
            break;
        }

        // Example: "a=1; path=/" gives pairStr "a=1".
        String pairStr = pair.substring(start, end);
        CookiePair pairObj = new CookiePair();

        if (pairStr.length() > 0) {
            // The name stops at ',', ';' or '=', and the value is read up to ';' from the text
            // nextToken left behind. "a=1" yields name "a" and value "1"; "secure" yields name
            // "secure" and a null value.
            pairObj.name = nextToken(pairStr, false);
            if (pairObj.name != null && pairObj.name.length() > 0) {
                pairObj.value = nextToken(remainder, true);
            }
        }

        // remainder is assigned after the inner nextToken calls, which overwrote it, so it now
        // holds the text after this segment's ';'.
        if (pos < len) {
            ++pos;
            remainder = pair.substring(pos, len);
        } else {
            remainder = "";
        }

        return pairObj;
    }

    // a stored record "domain;cookie": returns the domain and keeps the cookie for nextToken()
    public static String getHost(String record, boolean isUrl) {
        // With isUrl set, or with a null record, this hands off to getHost(String) and leaves
        // remainder untouched.
        if (isUrl || record == null) {
            return getHost(record);
        }
        int sep = record.indexOf(';');
        // A record with no ';', or one starting with ';', has no domain and yields null, again
        // leaving remainder as it was.
        if (sep <= 0) {
            return null;
        }
        remainder = record.substring(sep + 1);
        return record.substring(0, sep);
    }

    // the text left over by the last call, consumed
    public static String nextToken() {
        // Resetting to "" makes a second call return "" instead of the same text again.
        String rest = remainder;
        remainder = "";
        return rest;
    }

    /**
     * Reads remainder without clearing it, unlike nextToken().
     */
    public static String getRemainder() {
        return remainder;
    }

}
