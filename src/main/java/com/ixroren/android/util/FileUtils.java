/*
 * Static string helpers for slash-separated remote paths and file names, plus a relative-time
 * formatter. Splitting on "/" leaves an empty first token for a leading slash. The display methods
 * therefore treat token 1 as the root segment and map it to labels such as My Files, Team Folders
 * or Network Shares, using account names from AppState or the given login parameters.
 */
package com.ixroren.android.util;

import android.content.res.Resources;

import com.ixroren.android.AppState;
import com.ixroren.android.FileMapList;
import com.ixroren.android.PropertyMap;
import com.ixroren.android.R;
import com.ixroren.android.offline.model.OfflineFolder;

import java.util.Calendar;

public class FileUtils
{

    /**
     * mtimeSeconds is epoch seconds, and the largest nonzero unit wins, rounded down. For example,
     * 7,500 s ago gives 125 minutes, 2 hours and 0 days, so the hours plural for 2. Under 60 s, or
     * a future time, gives the plain completed string.
     */
    public static String formatTimeAgo(Resources res, long mtimeSeconds)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mtimeSeconds * 1000);

        long diff = System.currentTimeMillis() / 1000 - calendar.getTimeInMillis() / 1000;

        int minutes = (int) diff / 60;
        int hours = minutes / 60;
        int days = hours / 24;

        String text;

        if (days > 0)
        {
            text = res.getQuantityString(R.plurals.search_completed_time_days, days, days);
        }
        else if (hours > 0)
        {
            text = res.getQuantityString(R.plurals.search_completed_time_hours, hours, hours);
        }
        else if (minutes > 0)
        {
            text = res.getQuantityString(R.plurals.search_completed_time_minutes, minutes, minutes);
        }
        else
        {
            text = res.getString(R.string.search_completed);
        }
        return text;
    }

    /**
     * String.split drops trailing empty tokens, so "a/b/" gives "b".
     */
    public static String getFileName(String path)
    {
        if (isNullOrEmpty(path))
        {
            return "";
        }
        String[] tokens = path.split("/");
        return tokens[tokens.length - 1];
    }

    /**
     * Keeps every token but the last, each followed by "/". So "/a/b/c.txt" gives "/a/b/", and a
     * name without a slash gives "".
     */
    public static String getParentPath(String path)
    {
        String[] tokens = path.split("/");

        StringBuilder br = new StringBuilder();
        for (int i = 0; i < tokens.length - 1; i++)
        {
            br.append(tokens[i]);
            br.append("/");
        }
        return br.toString();
    }

    /**
     * Token counts include the empty token before a leading slash, so "/acct" has 2 tokens and
     * "/SHARED/x" has 3. Four or more tokens give the last name, and fewer than two give "".
     */
    public static String getDisplayName(String path)
    {
        if (path == null) return "";

        String[] tokens = path.split("/");

        if (tokens.length > 3)
        {
            return tokens[tokens.length -1];
        }
        else if (tokens.length == 3)
        {
            if (tokens[1].equals("SHARED") && tokens[2].equals(AppState.getInstance().teamFolderAccount))
            {
                return "Team Folders";
            }
            else
            {
                return tokens[2];
            }
        }
        else if (tokens.length ==2)
        {
            if (AppState.getInstance().loginParams != null)
            {
                // With no loginParams only EXTERNAL is mapped, so "/SHARED" or any other lone root
                // becomes Shared with me.
                if (tokens[1].equals(AppState.getInstance().loginParams.get("account").trim()))
                {
                    return "My Files";
                }
            }
            if (tokens[1].equals("EXTERNAL"))
            {
                return "Network Shares";
            }
            return "Shared with me";
        }
        return "";
    }

    /**
     * Keeps the name's extension (the text from its last dot, none without a dot). It inserts
     * "(n)" before the extension, starting at 1, and counts up until the name is not in list.
     */
    public static String getUniqueFileName(FileMapList list, String path)
    {
        String ext;
        if (path.endsWith(".pdf"))
        {
            ext = ".pdf";

        } else
        {
            ext = path.contains(".") ? path.substring(path.lastIndexOf('.')) : "";
        }

        String stem = path.substring(0, path.length() - ext.length());
        // Example: for "notes.txt" the first candidate is "notes(1).txt". The unchanged name is
        // never checked against list.
        String newName = stem + "(1)" + ext;

        int count = 1;
        while (FileCloudUtils.containsFileName(list, newName))
        {
            // Pre-increment makes the second candidate "(2)".
            newName = stem + "(" + ++count + ")" + ext;
        }

        return newName;
    }


    /**
     * Replaces the folder's server path plus "/" with its user-friendly path, then keeps every
     * token but the last. For example, path "/u/docs", friendly path "Docs/" and full
     * "/u/docs/a/b.txt" give "Docs/a/".
     */
    public static String getRelativeParentPath(String full, OfflineFolder parent)
    {
        full = full.replace(parent.getPath() + "/", parent.getUserFriendlyPath());

        StringBuilder br = new StringBuilder();
        for (int i = 0; i < full.split("/").length - 1; i++)
        {
            br.append(full.split("/")[i]);
            br.append("/");
        }

        return br.toString();
    }


    /**
     * Compares the text after the last dot case-sensitively, so "a.GIF" is false. A name with no
     * dot is compared whole.
     */
    public static boolean isGif(String path)
    {
        String[] tokens = path.split("\\.");
        String ext = tokens[tokens.length - 1];
        return ext.equals("gif");
    }

    public static boolean isNullOrEmpty(String str)
    {
        return str == null || str.isEmpty();
    }

    /**
     * Same token rebuild as getParentPath: "x/y" gives "x/".
     */
    public static String getParentDirectory(String path)
    {
        String[] tokens = path.split("/");

        StringBuilder br = new StringBuilder();
        for (int i = 0; i < tokens.length - 1; i++)
        {
            br.append(tokens[i]);
            br.append("/");
        }
        return br.toString();
    }

    /**
     * split treats marker as a regular expression. When marker occurs, the result is marker plus
     * the text after its first occurrence, with later occurrences removed: "a/X/b/X/c" with "X"
     * gives "X/b//c". Otherwise the result is marker plus the last slash token.
     */
    public static String getSuffixAfter(String path, String marker)
    {
        String[] parts = path.split(marker);
        if (parts.length > 1)
        {
            StringBuilder br = new StringBuilder();
            br.append(marker);

            for (int i = 1; i < parts.length; i++)
            {
                br.append(parts[i]);
            }
            return br.toString();
        }
        else
        {
            parts = path.split("/");
            String last = parts[parts.length - 1];
            return marker + last;
        }
    }


    /**
     * Maps the root segment to a label and skips empty segments, so the result has no leading "/".
     * With teamFolderAccount "home" and includeFileName false, "/SHARED/home/docs/a.txt" gives "Team
     * Folders/docs/".
     */
    public static String getDisplayPath(String path, boolean includeFileName, PropertyMap loginParams)
    {
        if (isNullOrEmpty(path) || path.split("/").length < 2)
        {
            return "";
        }

        String[] parts = path.split("/");
        if (parts[1].equals("SHARED"))
        {
            if (parts.length > 2 && parts[2].equals(AppState.getInstance().teamFolderAccount))
            {
                // Blanking parts[2] drops the account segment, because the loop skips empty parts.
                parts[1] = "Team Folders";
                parts[2] = "";
            }
            else
            {
                parts[1] = "Shared With Me";
            }
        }
        else if (parts[1].equals(loginParams.get("account").trim()))
        {
            parts[1] = "My Files";
        }
        else if (parts[1].equals("EXTERNAL"))
        {
            parts[1] = "Network Shares";
        }

        StringBuilder br = new StringBuilder();
        // Without the file name, the last part is left out, leaving the folder chain with a
        // trailing slash.
        int count = includeFileName ? parts.length : parts.length - 1;
        for (int i = 0; i < count; i++)
        {
            if (!parts[i].isEmpty())
            {
                br.append(parts[i]);
                br.append("/");
            }
        }
        return br.toString();
    }
}
