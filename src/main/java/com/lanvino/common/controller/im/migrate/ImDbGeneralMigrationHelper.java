package com.lanvino.common.controller.im.migrate;

import android.content.Context;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the users that have an IM database of each kind from the database file names; "%s" stands
 * for the database of no user.
 */
public class ImDbGeneralMigrationHelper {
    private static final String NO_USER = "%s";
    private static final Pattern DIRECT_SQLITE_DB = Pattern.compile("^IM\\{(.*)\\}\\.db$");
    private static final Pattern STORIO_DB = Pattern.compile("^messages\\{(.*)\\}\\.db$");
    private static final String STORIO_NO_USER_DB = "messages.db";

    /** Users of the legacy databases "IM{user}.db". */
    public static ArrayList<String> getListOfDirectSQLiteUsers(Context context) {
        return usersOf(context, DIRECT_SQLITE_DB, null);
    }

    /** Users of the message stores "messages{user}.db"; "messages.db" is the one of no user. */
    public static ArrayList<String> getListOfStorioImUsers(Context context) {
        return usersOf(context, STORIO_DB, STORIO_NO_USER_DB);
    }

    private static ArrayList<String> usersOf(Context context, Pattern pattern, String noUserName) {
        ArrayList<String> users = new ArrayList<>();
        for (String name : context.databaseList()) {
            Matcher matcher = pattern.matcher(name);
            if (matcher.matches()) {
                users.add(matcher.group(1).isEmpty() ? NO_USER : matcher.group(1));
            } else if (name.equals(noUserName)) {
                users.add(NO_USER);
            }
        }
        return users;
    }
}
