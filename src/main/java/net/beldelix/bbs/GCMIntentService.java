/*
 * Holds only static fields: a debug flag, database and preferences references and a sender id.
 */
package net.beldelix.bbs;

import android.content.SharedPreferences;

import lib.DataSQL;

public class GCMIntentService {

    private static boolean DEBUG_MODE = false;
    private static DataSQL data;
    private static SharedPreferences profile;
    private static final String SENDER_ID = "943355888737";
}
