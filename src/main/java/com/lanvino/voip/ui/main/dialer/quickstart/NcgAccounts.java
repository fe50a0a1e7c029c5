/*
 * Maps a numeric text to one of a fixed table of username and password pairs, held in a static
 * list that is filled once when the class loads. Each public method goes through getIdx, which
 * reads the text as a zero-based index into that list. When the text is not a usable index, the
 * methods answer false or an empty string.
 */
package com.lanvino.voip.ui.main.dialer.quickstart;

import java.util.ArrayList;
import java.util.List;

public class NcgAccounts {
    private static List<String[]> sAccounts = new ArrayList<>();
    /**
     * USR and PWD are the positions of the username and the password inside each two-element pair
     * array.
     */
    private static final int USR = 0;
    private static final int PWD = 1;

    static {
        sAccounts.add(new String[]{"15550100001", "<PASSWORD_1>"});
        sAccounts.add(new String[]{"15550100002", "<PASSWORD_2>"});
        sAccounts.add(new String[]{"15550100003", "<PASSWORD_3>"});

        sAccounts.add(new String[]{"15550100004", "<PASSWORD_4>"});
        sAccounts.add(new String[]{"15550100005", "<PASSWORD_5>"});
        sAccounts.add(new String[]{"15550100006", "<PASSWORD_6>"});
        sAccounts.add(new String[]{"15550100007", "<PASSWORD_7>"});
        sAccounts.add(new String[]{"15550100008", "<PASSWORD_8>"});
    }

    /**
     * Returns the index when the text parses as an integer in 0..size-1, and -1 otherwise. With
     * eight entries, "3" yields 3, while "8", "-1", "abc" or null yield -1; the parse failures are
     * caught below.
     */
    private static int getIdx(String ncgText) {
        try {
            int idx = Integer.parseInt(ncgText);
            if (idx >= 0 && idx < sAccounts.size()) {
                return idx;
            }
        } catch (Exception e) {
            // do nothing
        }

        return -1;
    }

    public static boolean isValidNcg(String ncgText) {
        return getIdx(ncgText) != -1;
    }

    public static String getUsername(String ncgText) {
        int idx = getIdx(ncgText);
        if (idx == -1) {
            return "";
        }
        return sAccounts.get(idx)[USR];
    }

    public static String getPassword(String ncgText) {
        int idx = getIdx(ncgText);
        if (idx == -1) {
            return "";
        }
        return sAccounts.get(idx)[PWD];
    }
}
