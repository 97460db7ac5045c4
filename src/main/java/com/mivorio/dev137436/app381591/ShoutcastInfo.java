/*
 * Turns the reply of a Shoutcast status page into numbers. parse strips any body tags, splits the
 * comma list and fills the public fields. empty() supplies one shared instance meaning that
 * nothing is known.
 */
package com.mivorio.dev137436.app381591;

/**
 * A Shoutcast server's status from its /7.html page, whose body is
 * currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** 0 = offline. */
    public int status;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one "no information" value; compared by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /** The status from a 7.html page, or null when the page is not one. */
    public static ShoutcastInfo parse(String page) {
        if (page == null)
            return null;
        String body = page;
        // The tags are found regardless of case. Without a body tag the whole page is taken as the
        // list, and without a closing tag everything after <body> is kept.
        int start = body.toLowerCase().indexOf("<body>");
        if (start != -1) {
            int end = body.toLowerCase().indexOf("</body>", start);
            // 6 skips the characters of "<body>" itself.
            body = body.substring(start + 6, end != -1 ? end : body.length());
        }
        // The limit of 7 keeps commas inside the song title: "5,1,9,100,30,128,A, B" gives the
        // title "A, B".
        String[] fields = body.trim().split(",", 7);
        // Six numbers are required; the song title may be missing.
        if (fields.length < 6)
            return null;
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // A single non-numeric field rejects the whole page.
            return null;
        }
        if (fields.length == 7)
            info.songTitle = fields[6].trim();
        return info;
    }
}
