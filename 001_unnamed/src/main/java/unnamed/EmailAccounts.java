/*
 * Keeps the mail client's provider catalogue, its saved accounts and its global settings, and
 * stores them in a RecordStoreCache under keys such as "GLOBALCONF", "RMSVersion", "QUICKTEXT" and
 * "ACCT-" plus an index. loadAccounts has to run first. It picks the environment from an
 * application property, splits the semicolon configs into providerTable, and builds the providers
 * table from the rows that providerKeys names. It then keeps, upgrades or wipes stored data
 * according to its version, and fills the accounts Vector that the account methods read. Account
 * records and globalConfig are shared static String arrays addressed by field number, and setters
 * either write them at once or hand the write to persistListener. The class also applies provider
 * themes, draws provider icons, formats dates and computes MD5.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All state lives in static fields, so every caller shares one set of providers, accounts and
 * settings. The synchronized static methods all lock on the class object, which serializes them
 * against each other but not against the unsynchronized ones.
 */
public final class EmailAccounts {
    /**
     * Skin and language names indexed by provider id 0 to 8. selectProvider passes
     * providerNames[selectedProviderId] to Lang.setIndex and MailTextHelper.setSkinName, so the
     * order must follow those ids. loadImages hands the whole list to
     * MailTextHelper.setIconSources with "generic" as the extra name.
     */
    public static final String[] providerNames = {
        "AOL",
        "windows_live",
        "YMail",
        "generic",
        "SBCYahoo",
        "AIM",
        "bellsouth",
        "rogers",
        "gmail"
    };
    /**
     * Chooses which rows of providerConfigs become the providers table, and in what order:
     * loadAccounts looks up "email" + key for each entry. The first entry's row supplies
     * defaultProviderId. With the rows shown, that row's id column is "3", so the default is 3.
     */
    public static final String[] providerKeys = {
        "AIM",
        "AOL",
        "YMail",
        "Comcast",
        "Compuserve",
        "Earthlink",
        "Gmail",
        "HotPOP",
        "Juno",
        "Mac",
        "NetZero",
        "SBCGlobal",
        "Verizon"
    };
    /**
     * Provider id read from column 8 of the first providers row by loadAccounts and returned by
     * getDefaultProviderId.
     */
    private static short defaultProviderId;
    /**
     * Suffixes addressed by position through getDomainByIndex; an empty entry means that position
     * has no suffix.
     */
    public static final String[] domainSuffixes = { "", "", "", "", "", "", "@bellsouth.net", "", "@gmail.com", "", "", "", "@mindspring.com", "@juno.com", "@adelphia.net", "@att.net", "@charter.net", "@cox.net", "@cs.com", "@mac.com", "@optonline.net", "@rr.com", "@sbcglobal.net", "@verizon.net", "@hotpop.com", "@telus.net", "@sympatico.ca", "" };
    public static final String[] hotmailDomains = { "@hotmail.com", "@msn.com", "@live.com" };
    public static final String[] earthlinkDomains = { "@earthlink.net", "@mindspring.com" };
    public static final String[] attbiDomains = { "@attbi.net", "@comcast.net" };
    public static final String[] netzeroDomains = { "@netzero.com", "@netzero.net" };
    public static final String[] sbcglobalDomains = { "@sbcglobal.net" };
    public static final String[] rogersDomains = { "@rogers.com", "@nl.rogers.com" };
    public static int state = 0;
    public static String lastError = "";
    public static String inputBuffer = "";
    /**
     * One semicolon-separated row per provider. Column 0 is the key that getProviderRow matches,
     * and column 1 is the name key looked up in providerIds. Column 2 is overwritten by
     * initProviderTables with the URL for the current environment. Column 9 is the numeric
     * provider id that getProviderNameFor matches and that becomes column 8 of providers.
     */
    private static final String[] providerConfigs = {
        "emailYMail;PROVIDER_NAME_YAHOO;@NET_URL_0@;2;1;1;3;0;0;0;;32;32;300;0;0;0;0;1;0;0;Yahoo;0", "emailwindows_live;PROVIDER_NAME_HOTMAIL;@NET_URL_1@;1;2;1;2;0;0;1;0;64;16;300;0;0;0;0;0;0;0;Hotmail;0", "emailAOL;PROVIDER_NAME_AOL;@NET_URL_2@;0;3;1;0;0;1;2;0;300;300;300;1;0;1;1;0;1;0;Aol;0", "emailAIM;PROVIDER_NAME_AIM;@NET_URL_3@;5;4;1;1;0;1;3;0;97;16;300;1;0;1;1;1;0;0;Aim;0", "emailSBCYahoo;PROVIDER_NAME_SBCYAHOO;@NET_URL_4@;4;5;1;5;0;0;4;0;300;300;300;0;0;0;0;0;0;1;SBCYahoo;0", "emailbellsouth;PROVIDER_NAME_BELLSOUTH;@NET_URL_6@;3;6;1;6;0;1;6;0;300;300;300;0;0;0;0;0;0;1;bellsouth;0", "emailEarthlink;PROVIDER_NAME_EARTHLINK;@NET_URL_7@;3;7;1;0;1;1;9;0;300;300;300;0;0;0;0;0;0;1;Earthlink;1", "emailComcast;PROVIDER_NAME_COMCAST;@NET_URL_8@;3;8;1;0;1;1;10;0;300;300;300;0;0;0;0;0;0;1;Comcast;1", "emailNetZero;PROVIDER_NAME_NETZERO;@NET_URL_9@;3;9;1;0;1;1;11;0;300;300;300;0;0;0;0;0;0;1;NetZero;1", "emailMindSpring;PROVIDER_NAME_MINDSPRING;@NET_URL_10@;3;10;1;0;1;1;12;0;300;300;300;0;0;0;0;0;0;1;MindSpring;1", "emailJuno;PROVIDER_NAME_JUNO;@NET_URL_11@;3;11;1;0;1;1;13;0;300;300;300;0;0;0;0;0;0;1;Juno;1", "emailAdelphia;PROVIDER_NAME_ADELPHIA;@NET_URL_12@;3;7;1;0;1;1;14;0;300;300;300;0;0;0;0;0;0;1;Adelphia;1", "emailATT;PROVIDER_NAME_ATT;@NET_URL_13@;3;7;1;0;1;1;15;0;300;300;300;0;0;0;0;0;0;1;ATT;1", "emailCharter;PROVIDER_NAME_CHARTER;@NET_URL_14@;3;7;1;0;1;1;16;0;300;300;300;0;0;0;0;0;0;1;Charter;1", "emailCox;PROVIDER_NAME_COX;@NET_URL_15@;3;7;1;0;1;1;17;0;300;300;300;0;0;0;0;0;0;1;Cox;1", "emailCompuserve;PROVIDER_NAME_COMPUSERVE;@NET_URL_16@;3;7;1;0;1;1;18;0;300;300;300;0;0;0;0;0;0;1;Compuserve;1", "emailGmail;PROVIDER_NAME_GMAIL;@NET_URL_17@;3;7;1;0;1;1;8;0;300;300;300;0;0;0;0;0;0;1;Gmail;1", "emailMac;PROVIDER_NAME_MAC;@NET_URL_18@;3;7;1;0;1;1;19;0;300;300;300;0;0;0;0;0;0;1;Mac;1", "emailOptimum;PROVIDER_NAME_OPTIMUM;@NET_URL_19@;3;7;1;0;1;1;20;0;300;300;300;0;0;0;0;0;0;1;Optimum;1", "emailRoadRunner;PROVIDER_NAME_ROADRUNNER;@NET_URL_20@;3;7;1;0;1;1;21;0;300;300;300;0;0;0;0;0;0;1;RoadRunner;1", "emailSBCGlobal;PROVIDER_NAME_SBCGLOBAL;@NET_URL_21@;3;7;1;0;1;1;22;0;300;300;300;0;0;0;0;0;0;1;SBCGlobal;1", "emailVerizon;PROVIDER_NAME_VERIZON;@NET_URL_22@;3;7;1;0;1;1;23;0;300;300;300;0;0;0;0;0;0;1;Verizon;1", "emailHotPOP;PROVIDER_NAME_HOTPOP;@NET_URL_23@;3;7;1;0;1;1;24;0;300;300;300;0;0;0;0;0;0;1;HotPOP;1", "email${net.24.set.name};${net.24.name};@NET_URL_24@;${net.24.brand};${net.24.prepopulate};${net.24.default.enable.notifications};${net.24.SelIconIndex};${net.24.isGeneric};${net.24.can.save.pwd};${net.24.providerID};${net.24.providerPortalUrl};${net.24.length.username};${net.24.length.password};${net.24.length.subject};${net.24.disable_enhanced_password};${net.24.default_signature_on_off};${net.24.display_unseen_messages};${net.24.display_sender_email_address};${net.24.copy_email_to_trash_before_delete};${net.24.uses_virtual_trash_mailbox};${net.24.uses_local_sent_mailbox};${net.24.external_service_name};${net.24.isUnbranded}", "email${net.25.set.name};${net.25.name};@NET_URL_25@;${net.25.brand};${net.25.prepopulate};${net.25.default.enable.notifications};${net.25.SelIconIndex};${net.25.isGeneric};${net.25.can.save.pwd};${net.25.providerID};${net.25.providerPortalUrl};${net.25.length.username};${net.25.length.password};${net.25.length.subject};${net.25.disable_enhanced_password};${net.25.default_signature_on_off};${net.25.display_unseen_messages};${net.25.display_sender_email_address};${net.25.copy_email_to_trash_before_delete};${net.25.uses_virtual_trash_mailbox};${net.25.uses_local_sent_mailbox};${net.25.external_service_name};${net.25.isUnbranded}", "email${net.26.set.name};${net.26.name};@NET_URL_26@;${net.26.brand};${net.26.prepopulate};${net.26.default.enable.notifications};${net.26.SelIconIndex};${net.26.isGeneric};${net.26.can.save.pwd};${net.26.providerID};${net.26.providerPortalUrl};${net.26.length.username};${net.26.length.password};${net.26.length.subject};${net.26.disable_enhanced_password};${net.26.default_signature_on_off};${net.26.display_unseen_messages};${net.26.display_sender_email_address};${net.26.copy_email_to_trash_before_delete};${net.26.uses_virtual_trash_mailbox};${net.26.uses_local_sent_mailbox};${net.26.external_service_name};${net.26.isUnbranded}", "email${net.27.set.name};${net.27.name};@NET_URL_27@;${net.27.brand};${net.27.prepopulate};${net.27.default.enable.notifications};${net.27.SelIconIndex};${net.27.isGeneric};${net.27.can.save.pwd};${net.27.providerID};${net.27.providerPortalUrl};${net.27.length.username};${net.27.length.password};${net.27.length.subject};${net.27.disable_enhanced_password};${net.27.default_signature_on_off};${net.27.display_unseen_messages};${net.27.display_sender_email_address};${net.27.copy_email_to_trash_before_delete};${net.27.uses_virtual_trash_mailbox};${net.27.uses_local_sent_mailbox};${net.27.external_service_name};${net.27.isUnbranded}"
    };
    /**
     * Per-environment URL lists, one per providerConfigs row and in the same order, because
     * initProviderTables pairs the two arrays by index. After splitting, the column used is
     * environmentIndex.
     */
    private static final String[] providerUrls = { ";;;", ";;;", ";;;", ";;;", ";;;", ";;;", ";;;", ";;;", ";;;", ";;;", ";;;", ";;;", ";;;", ";;;", ";;;", ";;;", ";;;", ";;;", ";;;", ";;;", ";;;", ";;;", ";;;", "${net.24.url.env.prod};${net.24.url.env.ppe};${net.24.url.env.int};${net.24.url.env.qa}", "${net.25.url.env.prod};${net.25.url.env.ppe};${net.25.url.env.int};${net.25.url.env.qa}", "${net.26.url.env.prod};${net.26.url.env.ppe};${net.26.url.env.int};${net.26.url.env.qa}", "${net.27.url.env.prod};${net.27.url.env.ppe};${net.27.url.env.int};${net.27.url.env.qa}" };
    /**
     * providerConfigs split into columns, with column 2 replaced by the chosen environment URL;
     * built once by initProviderTables.
     */
    private static String[][] providerTable;
    /**
     * providerUrls split into columns, one row per provider config, read only through
     * getEnvironmentUrl.
     */
    private static String[][] providerUrlTable;
    /**
     * Environment 0 to 3, chosen in loadAccounts from the ProjectEnv property; 0 when the property
     * is absent.
     */
    private static int environment;
    /**
     * Column of each providerUrlTable row that getEnvironmentUrl returns. It is copied from
     * environment and must be set before initProviderTables runs.
     */
    private static int environmentIndex;
    /**
     * Taken from the MIDlet-Version application property in loadAccounts, or a marker string when
     * that property is missing.
     */
    public static String version;
    /**
     * Set whenever globalConfig changes in memory. Only saveGlobalConfig clears it, and only after
     * the store write succeeds.
     */
    private static boolean dirty = false;
    /**
     * 21-entry global settings array. The code here reads slot 0 as the default account index,
     * slot 5 as a feature bitmask, slot 14 as the current account index and slot 15 as the
     * password salt.
     */
    private static String[] globalConfig;
    /**
     * Backing store for every record this class reads or writes. loadAccounts creates it before
     * cleanupRecordStores, because that method's reset path writes through it.
     */
    private static RecordStoreCache store;
    /**
     * Rows of providerTable picked by providerKeys, with the key column dropped. Index 0 is the
     * localized name, 1 the environment URL, 2 the sort index, 7 the password-save flag, 8 the
     * numeric id that each lookup by id matches, 12 the text length cap and 21 the flag
     * isProviderEnabled tests.
     */
    private static String[][] providers;
    /**
     * In-memory account records, 30 strings each once loaded and upgraded. The record at position
     * i is stored under "ACCT-" + i, so positions and stored keys must stay aligned; removeAccount
     * shifts the keys to keep this true. Fields used here include 0 provider id, 5 the label that
     * also keys the password, 6 the encrypted password, 13 a slot number, 16 a time in
     * milliseconds, 18 a lock flag, and 25 and 26 the poll settings.
     */
    private static Vector accounts = null;
    /**
     * Receivers of notifyListeners. addListener creates the Vector lazily, so it stays null until
     * the first registration.
     */
    private static Vector listeners = null;
    /**
     * recordPrefixes, recordNames and recordProtected are parallel arrays: cleanupRecordStores
     * finds a store name in recordNames and uses the prefix and the protection flag at the same
     * position.
     */
    public static final String[] recordPrefixes = { "OZEMAIL-SPECIAL-FILE-USER-DATA", "LD@((%##!#!#_Sent", "ACCT-", "HTTPCOOKIES" };
    public static final String[] recordNames = { "!@$234*@_DRAFTS_FOLDER", "!@$234*@_GLOBAL_SENT_LIST", "!@$234*@_GLOBAL_CONF", "!@$234*@_MISC_TRANSPORT" };
    public static final boolean[] recordProtected = { false, false, true, false };
    /**
     * Maps provider name keys to Lang string ids. registerProviderIds fills it, and it turns
     * column 1 of a config row into a display name.
     */
    private static final Hashtable providerIds = new Hashtable();
    /**
     * When non-null, setAccountField and flushGlobalConfig send it "PERSIST_ACC" or
     * "PERSIST_GLOBAL" instead of writing the store themselves.
     */
    private static TextListener persistListener;
    /**
     * Integer.MAX_VALUE marks that no provider has been selected yet; selectProvider relies on it
     * to pick 3 when the first call passes a negative id.
     */
    private static int selectedProviderId = Integer.MAX_VALUE;
    private static final int[] tabColors = { 36830, 20098, 16777215 };
    private static final int[] tabColorsAlt = { 36830, 20098, 16777215 };
    private static final int[] gradientColors = { 16771975, 16744192, 0 };
    private static final int[] iconColorsA;
    private static final int[] iconColorsB;
    private static final int[] iconColorsC;
    private static final String[] iconFolders;
    private static final String[] imageNames;
    private static final String[] skinImageNames;
    public static int cycleIconBase;
    private static String[] monthNames;
    private static String[] dayNames;
    /**
     * One row of codes per index, filled in the static block and returned unchanged by
     * getProviderRules.
     */
    public static final short[][] ruleTable;
    
    /**
     * Builds a fresh 21-entry global configuration. Slot 14 starts at "-1", which
     * getCurrentAccountIndex returns as -1, and resetStore replaces slot 15 with a random salt.
     * The final loop throws if any slot was left unset, so a slot added without a default fails
     * here instead of later at a read.
     */
    private static String[] defaultGlobalConfig() {
        final String[] config = new String[21];
        config[0] = "0";
        config[1] = "0";
        config[2] = "0";
        config[3] = "1";
        config[4] = "5";
        config[5] = "0";
        config[6] = "0";
        config[7] = "1";
        config[8] = "1";
        config[9] = "0";
        config[11] = "0";
        config[10] = "0";
        config[12] = "0";
        config[13] = "0";
        config[14] = "-1";
        config[15] = "-1";
        config[16] = "-1";
        config[17] = "";
        config[18] = "0";
        config[19] = "-1";
        config[20] = "0";
        for (int i = 0; i < 21; ++i) {
            if (config[i] == null) {
                throw new NullPointerException();
            }
        }
        return config;
    }
    
    /**
     * Registers the image names and icon folder names, both set in the static block, with
     * MailTextHelper as icon sources.
     */
    public static void loadImages() {
        MailTextHelper.setIconSources(EmailAccounts.imageNames, EmailAccounts.iconFolders, EmailAccounts.providerNames, "generic");
    }
    
    /**
     * Returns a copy of the providerTable row whose column 0 equals name, without that column, so
     * each later column moves down by one. For example, config column 9 (the provider id) becomes
     * index 8 of the result. Returns null when no row matches.
     */
    private static String[] getProviderRow(final String name) {
        // The result is sized from row 0, so each row must have as many columns as the first one.
        final String[] row = new String[EmailAccounts.providerTable[0].length - 1];
        for (int i = 0; i < EmailAccounts.providerTable.length; ++i) {
            if (name.equals(EmailAccounts.providerTable[i][0])) {
                int k = 0;
                for (int col = 1; col < EmailAccounts.providerTable[i].length; ++col) {
                    row[k] = EmailAccounts.providerTable[i][col];
                    ++k;
                }
                return row;
            }
        }
        return null;
    }
    
    /**
     * Splits both string tables, then overwrites column 2 of each config row with the URL for the
     * current environment. It depends on environmentIndex already being set and on providerUrls
     * having at least as many entries as providerConfigs.
     */
    private static void initProviderTables() {
        EmailAccounts.providerTable = new String[EmailAccounts.providerConfigs.length][];
        for (int i = 0; i < EmailAccounts.providerConfigs.length; ++i) {
            EmailAccounts.providerTable[i] = MailTextHelper.splitSemicolons(EmailAccounts.providerConfigs[i]);
        }
        EmailAccounts.providerUrlTable = new String[EmailAccounts.providerUrls.length][];
        for (int i = 0; i < EmailAccounts.providerUrls.length; ++i) {
            EmailAccounts.providerUrlTable[i] = MailTextHelper.splitSemicolons(EmailAccounts.providerUrls[i]);
        }
        // This pass runs after both tables exist because it reads providerUrlTable to write into
        // providerTable.
        for (int i = 0; i < EmailAccounts.providerConfigs.length; ++i) {
            EmailAccounts.providerTable[i][2] = getEnvironmentUrl(EmailAccounts.providerUrlTable[i]);
        }
    }
    
    /**
     * Picks the entry for the current environment; an array with fewer than environmentIndex + 1
     * entries throws ArrayIndexOutOfBoundsException.
     */
    public static String getEnvironmentUrl(final String[] urls) {
        return urls[EmailAccounts.environmentIndex];
    }
    
    /**
     * Fills providerIds with the Lang string id for each provider name key, wrapped in Short
     * because Hashtable holds only objects. Repeat calls overwrite the same keys. A name key
     * missing here makes the unboxing in loadAccounts and getProviderNameFor throw.
     */
    private static final void registerProviderIds() {
        EmailAccounts.providerIds.put("PROVIDER_NAME_AIM", new Short((short)15));
        EmailAccounts.providerIds.put("PROVIDER_NAME_AOL", new Short((short)16));
        EmailAccounts.providerIds.put("PROVIDER_NAME_BELLSOUTH", new Short((short)18));
        EmailAccounts.providerIds.put("PROVIDER_NAME_GEN", new Short((short)24));
        EmailAccounts.providerIds.put("PROVIDER_NAME_HOTMAIL", new Short((short)26));
        EmailAccounts.providerIds.put("PROVIDER_NAME_ROGERS", new Short((short)34));
        EmailAccounts.providerIds.put("PROVIDER_NAME_SBCYAHOO", new Short((short)37));
        EmailAccounts.providerIds.put("PROVIDER_NAME_YAHOO", new Short((short)41));
        EmailAccounts.providerIds.put("PROVIDER_NAME_EARTHLINK", new Short((short)23));
        EmailAccounts.providerIds.put("PROVIDER_NAME_COMCAST", new Short((short)20));
        EmailAccounts.providerIds.put("PROVIDER_NAME_NETZERO", new Short((short)31));
        EmailAccounts.providerIds.put("PROVIDER_NAME_MINDSPRING", new Short((short)30));
        EmailAccounts.providerIds.put("PROVIDER_NAME_JUNO", new Short((short)28));
        EmailAccounts.providerIds.put("PROVIDER_NAME_ADELPHIA", new Short((short)14));
        EmailAccounts.providerIds.put("PROVIDER_NAME_ATT", new Short((short)17));
        EmailAccounts.providerIds.put("PROVIDER_NAME_CHARTER", new Short((short)19));
        EmailAccounts.providerIds.put("PROVIDER_NAME_COX", new Short((short)22));
        EmailAccounts.providerIds.put("PROVIDER_NAME_COMPUSERVE", new Short((short)21));
        EmailAccounts.providerIds.put("PROVIDER_NAME_GMAIL", new Short((short)25));
        EmailAccounts.providerIds.put("PROVIDER_NAME_MAC", new Short((short)29));
        EmailAccounts.providerIds.put("PROVIDER_NAME_OPTIMUM", new Short((short)32));
        EmailAccounts.providerIds.put("PROVIDER_NAME_ROADRUNNER", new Short((short)33));
        EmailAccounts.providerIds.put("PROVIDER_NAME_SBCGLOBAL", new Short((short)36));
        EmailAccounts.providerIds.put("PROVIDER_NAME_VERIZON", new Short((short)39));
        EmailAccounts.providerIds.put("PROVIDER_NAME_HOTPOP", new Short((short)27));
        EmailAccounts.providerIds.put("PROVIDER_NAME_TELUS", new Short((short)35));
        EmailAccounts.providerIds.put("PROVIDER_NAME_SYMPATICO", new Short((short)38));
        EmailAccounts.providerIds.put("PROVIDER_NAME_WHITELABEL", new Short((short)40));
    }
    
    /**
     * Finds the config row whose id column (9) equals providerId as text, maps that row's name key
     * through providerIds and returns the localized string. Returns "" when no row has that id.
     */
    public static String getProviderNameFor(final String providerId) {
        for (int i = 0; i < EmailAccounts.providerTable.length; ++i) {
            if (providerId.equals(EmailAccounts.providerTable[i][9])) {
                final Short id = (Short)EmailAccounts.providerIds.get(EmailAccounts.providerTable[i][1]);
                return Lang.getString(id.shortValue());
            }
        }
        return "";
    }
    
    /**
     * Initializes everything the class needs and loads the saved accounts; it must run before any
     * account or provider method. It returns false only when the ProjectEnv property holds an
     * unrecognized number. A damaged account record resets the store and still returns true.
     * Stored data is kept, upgraded from older layouts, or wiped, depending on the saved
     * RMSVersion and the size of the global configuration.
     */
    public static final synchronized boolean loadAccounts() {
        // Collects the skin image names and icon folder names that MailTextHelper is told to
        // retain.
        final Vector retained = new Vector();
        for (int i = 0; i < EmailAccounts.skinImageNames.length; ++i) {
            retained.addElement(EmailAccounts.skinImageNames[i]);
        }
        for (int i = 0; i < EmailAccounts.iconFolders.length; ++i) {
            retained.addElement(EmailAccounts.iconFolders[i]);
        }
        // Lang is initialized here, ahead of the Lang.getString calls that localize provider names
        // further down.
        Lang.init();
        registerProviderIds();
        MailTextHelper.setRetainedIcons(retained);
        // The marker string makes a missing MIDlet-Version property visible in the version instead
        // of leaving it null.
        EmailAccounts.version = MailTextHelper.getAppPropertyOrDefault("MIDlet-Version", "*** UNDEFINED MIDlet-Version ***");
        final String projectEnv = MailTextHelper.getAppPropertyOrDefault("ProjectEnv", null);
        if (projectEnv == null) {
            EmailAccounts.environment = 0;
        }
        else {
            // Each recognized ProjectEnv number selects one of the four environment columns. A
            // non-numeric value makes Integer.parseInt throw NumberFormatException out of this
            // method.
            switch (Integer.parseInt(projectEnv)) {
                case 7763: {
                    EmailAccounts.environment = 0;
                    break;
                }
                case 42: {
                    EmailAccounts.environment = 1;
                    break;
                }
                case 448: {
                    EmailAccounts.environment = 2;
                    break;
                }
                case 73: {
                    EmailAccounts.environment = 3;
                    break;
                }
                // Any other number stops loading before the store or the tables are touched,
                // leaving accounts and providers as they were.
                default: {
                    return false;
                }
            }
        }
        // The index must be set before initProviderTables, which reads it through
        // getEnvironmentUrl.
        EmailAccounts.environmentIndex = EmailAccounts.environment;
        // Current store layout version; checkVersion compares it with the saved RMSVersion record.
        String rmsVersion = "3";
        // The store must exist before cleanupRecordStores, because that method's reset path writes
        // the defaults through it.
        EmailAccounts.store = new RecordStoreCache("ACCT-", -1, -1, false, "!@$234*@_GLOBAL_CONF");
        cleanupRecordStores(rmsVersion);
        initProviderTables();
        // Builds one row per providerKeys entry in that order, so providers[0] belongs to the
        // first key.
        final Vector providerRows = new Vector(EmailAccounts.providerKeys.length);
        for (int i = 0; i < EmailAccounts.providerKeys.length; ++i) {
            providerRows.addElement(getProviderRow("email" + EmailAccounts.providerKeys[i]));
        }
        EmailAccounts.providers = new String[providerRows.size()][];
        for (int i = 0; i < providerRows.size(); ++i) {
            EmailAccounts.providers[i] = (String[])providerRows.elementAt(i);
            // Column 0 of each row still holds the name key. Replacing it with the localized name
            // means later code sees display names there.
            final short shortValue = (Short)EmailAccounts.providerIds.get(EmailAccounts.providers[i][0]);
            EmailAccounts.providers[i][0] = Lang.getString(shortValue);
        }
        // Column 8 of the first row is its provider id, parsed once here.
        EmailAccounts.defaultProviderId = (short)Integer.parseInt(EmailAccounts.providers[0][8]);
        short parsedRms = -1;
        // parsedRms stays -1 if the version string is not numeric; with "3" it becomes 3.
        try {
            parsedRms = Short.parseShort(rmsVersion);
        }
        catch (NumberFormatException ex) {}
        // Drops any accounts from an earlier call before loading afresh.
        if (EmailAccounts.accounts != null) {
            EmailAccounts.accounts.removeAllElements();
            EmailAccounts.accounts = null;
            System.gc();
        }
        EmailAccounts.accounts = new Vector();
        EmailAccounts.store.setPersistent(true);
        // Reads the saved global settings and version record; either may be missing, for example
        // on a fresh install.
        EmailAccounts.globalConfig = EmailAccounts.store.getStrings("GLOBALCONF");
        final String[] versionRecord = EmailAccounts.store.getStrings("RMSVersion");
        EmailAccounts.store.setPersistent(false);
        // 0: current store, 1: store of version 1.2, 2: unknown store version
        int versionState;
        // A 1.2 store gets its global settings widened and the old user-data store deleted. Its
        // account records are widened inside the load loop below.
        if ((versionState = checkVersion(parsedRms, versionRecord)) == 1) {
            upgradeGlobalConfig();
            final RecordStoreCache tmpStore = new RecordStoreCache("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false);
            tmpStore.deleteStore();
        }
        // A 12-entry configuration is widened even when the version check did not flag it, and the
        // saved RMSVersion is rewritten as 3, after which the store counts as current.
        if (EmailAccounts.globalConfig != null && EmailAccounts.globalConfig.length == 12) {
            upgradeGlobalConfig();
            if (versionRecord != null && versionRecord.length > 0) {
                EmailAccounts.store.setPersistent(true);
                versionRecord[0] = String.valueOf(3);
                EmailAccounts.store.putStringsLimited("RMSVersion", versionRecord);
                EmailAccounts.store.setPersistent(false);
            }
            versionState = 0;
        }
        // Only a 21-entry configuration is accepted. Anything else, or an unknown store version,
        // leads to resetStore in the else branch.
        final boolean badGlobal = (EmailAccounts.globalConfig == null || EmailAccounts.globalConfig.length != 21);
        if (!badGlobal && versionState != 2 && isEnabled()) {
            boolean loadFailed = false;
            int acctIndex = 0;
            // Reads ACCT-0, ACCT-1 and so on until the first missing or empty record, so accounts
            // must be stored under consecutive indexes.
            while (true) {
                EmailAccounts.store.setPersistent(true);
                String[] acctRecord = EmailAccounts.store.getStrings("ACCT-" + acctIndex);
                EmailAccounts.store.setPersistent(false);
                if (acctRecord == null || acctRecord.length <= 0) {
                    break;
                }
                try {
                    // Fields 2 and 3 are replaced on each load with provider columns 1 and 2 (URL
                    // and sort index) from the current table. A non-numeric provider id or a
                    // record shorter than four entries lands in the catch blocks.
                    final int acctId = Integer.parseInt(acctRecord[0]);
                    acctRecord[2] = getProviderField(acctId, (short)1);
                    acctRecord[3] = getProviderField(acctId, (short)2);
                }
                catch (ArrayIndexOutOfBoundsException aioobe) {
                    // A damaged record wipes all stored data. resetStore also empties accounts, so
                    // the method ends with no accounts.
                    resetStore(rmsVersion);
                    loadFailed = true;
                    break;
                }
                catch (NumberFormatException nfe) {
                    resetStore(rmsVersion);
                    loadFailed = true;
                    break;
                }
                // Old records are copied into a 30-entry array and fields 19 to 29 get defaults;
                // the copy assumes the old record has at most 30 entries.
                if (versionState == 1) {
                    final String[] sett = new String[30];
                    for (int k = 0; k < acctRecord.length; ++k) {
                        sett[k] = acctRecord[k];
                    }
                    sett[19] = getAllMailboxes();
                    sett[20] = "";
                    sett[21] = "0";
                    sett[22] = "0";
                    sett[23] = "0";
                    sett[24] = "0";
                    sett[25] = getProviderField(Integer.parseInt(acctRecord[0]), (short)14);
                    sett[26] = Lang.getText(Lang.wideTableE);
                    sett[27] = "0";
                    sett[28] = "";
                    sett[29] = "";
                    acctRecord = sett;
                }
                EmailAccounts.accounts.addElement(acctRecord);
                ++acctIndex;
            }
            // Returns true even after a reset, because loading itself has finished.
            if (loadFailed) {
                return true;
            }
            // After a 1.2 upgrade, each widened record is written back, and then records whose
            // fields 9 and 5 are both blank are deleted.
            if (versionState == 1) {
                for (int i = 0; i < EmailAccounts.accounts.size(); ++i) {
                    persistAccount(i);
                }
                // Walks backwards so that removing an entry does not shift the indexes still to be
                // visited.
                for (int i = EmailAccounts.accounts.size() - 1; i > -1; --i) {
                    if (hasNoEmailAddress(i)) {
                        if (!MailTextHelper.isBlank(getAccountField(i, 5))) {
                            continue;
                        }
                        removeAccount(i);
                    }
                }
                // Marks the store as current so the upgrade does not run again on the next start.
                EmailAccounts.store.setPersistent(true);
                EmailAccounts.store.putStringsLimited("RMSVersion", new String[] { rmsVersion });
                EmailAccounts.store.setPersistent(false);
            }
            // Widens any remaining 25-entry records to 30 entries.
            upgradeAccountRecords();
        }
        else {
            // An unusable configuration or an unknown version wipes every store and writes the
            // defaults.
            resetStore(rmsVersion);
        }
        // The same default font fills all nine font slots of Menu.
        final Font fnt = MailTextHelper.createDefaultFont();
        Menu.setFonts(fnt, fnt, fnt, fnt, fnt, fnt, fnt, fnt, fnt);
        return true;
    }
    
    // Widens a 12-entry global configuration to the current 21 entries.
    private static void upgradeGlobalConfig() {
        // Old entries are copied first, and slots 11 to 19 then come from the defaults. Only a
        // 12-entry configuration is replaced, marked dirty and flushed; any other length leaves
        // globalConfig unchanged.
        final String[] upgraded = new String[21];
        for (int i = 0; i < EmailAccounts.globalConfig.length; ++i) {
            upgraded[i] = EmailAccounts.globalConfig[i];
        }
        final String[] defaults = defaultGlobalConfig();
        if (EmailAccounts.globalConfig != null && EmailAccounts.globalConfig.length == 12) {
            upgraded[11] = defaults[11];
            upgraded[12] = defaults[12];
            upgraded[13] = defaults[13];
            upgraded[14] = defaults[14];
            upgraded[15] = defaults[15];
            upgraded[16] = defaults[16];
            upgraded[17] = defaults[17];
            upgraded[18] = defaults[18];
            upgraded[19] = defaults[19];
            EmailAccounts.globalConfig = upgraded;
            EmailAccounts.dirty = true;
            flushGlobalConfig();
        }
    }
    
    // Widens 25-entry account records to the current 30 entries.
    private static void upgradeAccountRecords() {
        // Each 25-entry record is copied into 30 entries, with fields 25 to 27 set to the same
        // defaults addAccount uses, and written back under its own index. Records of any other
        // length are left alone.
        for (int i = 0; EmailAccounts.accounts != null && i < EmailAccounts.accounts.size(); ++i) {
            final String[] account = (String[])EmailAccounts.accounts.elementAt(i);
            if (account != null && account.length == 25) {
                final String[] upgraded = new String[30];
                System.arraycopy(account, 0, upgraded, 0, account.length);
                upgraded[25] = getProviderField(Integer.parseInt(upgraded[0]), (short)14);
                upgraded[26] = Lang.getText(Lang.wideTableE);
                upgraded[27] = "0";
                EmailAccounts.accounts.setElementAt(upgraded, i);
                persistAccount(i);
            }
        }
    }
    
    /**
     * Deletes the stores whose names appear in recordNames. Finding the protected one instead
     * wipes everything through resetStore and stops the scan. Deletion failures are rethrown as
     * NullPointerException, which propagates out of loadAccounts.
     */
    private static final void cleanupRecordStores(final String rmsVersion) {
        final Vector names = new Vector();
        for (int i = 0; i < EmailAccounts.recordNames.length; ++i) {
            names.addElement(EmailAccounts.recordNames[i]);
        }
        String[] stores = null;
        // listRecordStores returns null when the MIDlet has no record stores, so a fresh install
        // goes straight to writing the defaults.
        if ((stores = RecordStore.listRecordStores()) == null) {
            resetStore(rmsVersion);
            return;
        }
        for (int i = 0; stores != null && i < stores.length; ++i) {
            final String storeName = stores[i];
            int idx;
            if ((idx = names.indexOf(storeName)) > -1) {
                final String prefix = EmailAccounts.recordPrefixes[idx];
                if (EmailAccounts.recordProtected[idx]) {
                    resetStore(rmsVersion);
                    return;
                }
                // The cache object's deleteStore runs first, and then the platform store is
                // deleted by name.
                try {
                    final RecordStoreCache obj = new RecordStoreCache(prefix, -1, -1, false, storeName);
                    obj.deleteStore();
                    RecordStore.deleteRecordStore(storeName);
                }
                catch (Throwable t) {
                    throw new NullPointerException("We should never reach this. Investigate doStoreCheckAndRecovery. Thanks.");
                }
            }
        }
    }
    
    /**
     * Deletes every record store the MIDlet owns. It then writes a default global configuration
     * with a new random salt in slot 15, the current RMSVersion and, if missing, ten localized
     * quick texts. It also empties the in-memory accounts.
     */
    private static final void resetStore(final String rmsVersion) {
        String[] stores = null;
        if ((stores = RecordStore.listRecordStores()) != null) {
            for (int i = 0; i < stores.length; ++i) {
                final RecordStoreCache obj = new RecordStoreCache(stores[i], -1, -1, false);
                obj.deleteStore();
            }
        }
        EmailAccounts.globalConfig = defaultGlobalConfig();
        // per-install salt for the stored account passwords
        final Random random = new Random();
        // The salt is put in front of every password key, so a new salt means passwords encrypted
        // under the old one no longer decrypt to the same text.
        EmailAccounts.globalConfig[15] = Long.toString(random.nextLong());
        EmailAccounts.store.setPersistent(true);
        EmailAccounts.store.putStringsLimited("GLOBALCONF", EmailAccounts.globalConfig);
        EmailAccounts.store.putStringsLimited("RMSVersion", new String[] { rmsVersion });
        // Skipped when a QUICKTEXT record is already present.
        if (!hasRecord("QUICKTEXT")) {
            final String[] quicktexts = new String[] { Lang.getString(182), Lang.getString(183), Lang.getString(184), Lang.getString(185), Lang.getString(186), Lang.getString(187), Lang.getString(188), Lang.getString(189), Lang.getString(190), Lang.getString(191) };
            final Vector txts = new Vector();
            // Copies at most ten entries; with the ten strings above, all ten are kept.
            for (int i = 0; i < 10; ++i) {
                if (i < quicktexts.length) {
                    txts.addElement(quicktexts[i]);
                }
            }
            final String[] quickTxts = new String[txts.size()];
            txts.copyInto(quickTxts);
            EmailAccounts.store.putStringsLimited("QUICKTEXT", quickTxts);
        }
        EmailAccounts.store.setPersistent(false);
        if (EmailAccounts.accounts != null) {
            EmailAccounts.accounts.removeAllElements();
        }
    }
    
    /**
     * Scans the store's key list for an exact match; compareTo returning 0 is plain string
     * equality.
     */
    private static boolean hasRecord(final String key) {
        EmailAccounts.store.setPersistent(true);
        final String[] keys = EmailAccounts.store.listKeys();
        EmailAccounts.store.setPersistent(false);
        for (int i = 0; i < keys.length; ++i) {
            if (key.compareTo(keys[i]) == 0) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Never returns null or an empty array: a missing or empty record gives a single empty string,
     * so callers can always read entry 0.
     */
    public static final String[] getQuickTexts() {
        final String[] quickTexts = EmailAccounts.store.getStrings("QUICKTEXT");
        EmailAccounts.store.closeStore();
        return (quickTexts == null || quickTexts.length == 0) ? new String[] { "" } : quickTexts;
    }
    
    /**
     * Replaces the whole QUICKTEXT record with the given array.
     */
    public static final void setQuickTexts(final String[] texts) {
        EmailAccounts.store.setPersistent(true);
        EmailAccounts.store.putStringsLimited("QUICKTEXT", texts);
        EmailAccounts.store.closeStore();
        EmailAccounts.store.setPersistent(false);
    }
    
    /**
     * Appends only while the record stays within 500 bytes, counting the current size plus the
     * text's bytes in the platform default encoding. For example, a 480-byte record accepts a
     * 20-byte text but not a 21-byte one. Returns false without writing when the limit would be
     * passed.
     */
    public static final boolean addQuickText(final String text) {
        boolean added = false;
        if (EmailAccounts.store.getRecordSize("QUICKTEXT") + text.getBytes().length <= 500) {
            added = EmailAccounts.store.putString("QUICKTEXT", text);
            EmailAccounts.store.closeStore();
        }
        return added;
    }
    
    /**
     * Replaces the entry at index with "<empty>" instead of shrinking the list, so the indexes of
     * later entries stay the same. An out-of-range index changes nothing and returns false.
     */
    public static final boolean removeQuickText(final int index) {
        EmailAccounts.store.setPersistent(true);
        final String[] texts = EmailAccounts.store.getStrings("QUICKTEXT");
        if (index >= 0 && index < texts.length) {
            // copy is the same array object as texts, not a separate one.
            final String[] copy = texts;
            for (int j = 0; j < copy.length; ++j) {
                if (j == index) {
                    copy[j] = "<empty>";
                }
            }
            final boolean ok = EmailAccounts.store.putStringsLimited("QUICKTEXT", copy);
            EmailAccounts.store.closeStore();
            EmailAccounts.store.setPersistent(false);
            return ok;
        }
        EmailAccounts.store.closeStore();
        EmailAccounts.store.setPersistent(false);
        return false;
    }
    
    /**
     * Merges two lists position by position: at each index the primary value wins unless it is
     * blank, then the fallback is used, and null lists count as empty. A ';' follows each value
     * taken at a position other than the last. Example: primary ["a", ""] and fallback ["", "b"]
     * give "a;b".
     */
    public static String joinNonEmpty(Vector primary, Vector fallback) {
        if (primary == null) {
            primary = new Vector();
        }
        if (fallback == null) {
            fallback = new Vector();
        }
        final StringBuffer buffer = new StringBuffer();
        final int max = Math.max(primary.size(), fallback.size());
        for (int i = 0; i < max; ++i) {
            final String first = (i < primary.size()) ? ((String)primary.elementAt(i)) : "";
            final String second = (i < fallback.size()) ? ((String)fallback.elementAt(i)) : "";
            boolean added = false;
            if (!MailTextHelper.isBlank(first)) {
                buffer.append(first);
                added = true;
            }
            else if (!MailTextHelper.isBlank(second)) {
                buffer.append(second);
                added = true;
            }
            if (added && i != max - 1) {
                buffer.append(';');
            }
        }
        return buffer.toString();
    }
    
    /**
     * Returns 0 when the stored version equals code, and 1 when code is 3 and the store says
     * "1.2". Otherwise it returns 2, including for an empty record or any code other than 3.
     * Example: code 3 with the record ["3"] gives 0, and with ["2"] gives 2.
     */
    private static final int checkVersion(final short code, final String[] versionRecord) {
        if (versionRecord.length == 0) {
            return 2;
        }
        if (code == 3) {
            if ("1.2".equals(versionRecord[0])) {
                return 1;
            }
            short parsed = -1;
            try {
                parsed = Short.parseShort(versionRecord[0]);
            }
            catch (NumberFormatException ex) {}
            if (code == parsed) {
                return 0;
            }
        }
        return 2;
    }
    
    /**
     * Always true, so the load branch in loadAccounts depends only on the configuration size and
     * version checks.
     */
    private static final boolean isEnabled() {
        return true;
    }
    
    /**
     * Requires loadAccounts to have created the accounts Vector.
     */
    public static final int getAccountCount() {
        return EmailAccounts.accounts.size();
    }
    
    /**
     * Counts only the rows selected by providerKeys, not every config row.
     */
    public static final int getProviderCount() {
        return EmailAccounts.providers.length;
    }
    
    /**
     * Calls each registered listener in registration order with the same text; does nothing before
     * the first addListener.
     */
    public static final synchronized void notifyListeners(final String text) {
        for (int i = 0; EmailAccounts.listeners != null && i < EmailAccounts.listeners.size(); ++i) {
            final TextListener lst = (TextListener)EmailAccounts.listeners.elementAt(i);
            lst.onText(text);
        }
    }
    
    /**
     * Matches on field 10 of each account record.
     */
    public static final synchronized int findAccountByEmail(final String email) {
        return indexOfAccount((short)10, email);
    }
    
    /**
     * Returns the index of the first record whose given field equals value exactly. It returns -1
     * when none does or when accounts has not been loaded. Rows that are null, empty or longer
     * than 30 entries are skipped.
     */
    public static final synchronized int indexOfAccount(final short field, final String value) {
        if (EmailAccounts.accounts == null) {
            return -1;
        }
        for (int i = 0; i < EmailAccounts.accounts.size(); ++i) {
            final String[] row;
            if ((row = (String[])EmailAccounts.accounts.elementAt(i)) != null && row.length > 0 && row.length <= 30 && row[field].equals(value)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Reads slot 0 of the global configuration, using 0 when it is not a number, and clamps it to
     * the last account. Example: with 3 accounts a stored "5" gives 2. With no accounts the result
     * is -1, which callers such as isSelectedAccountActive treat as "none".
     */
    public static final synchronized int getDefaultAccountIndex() {
        int index;
        if ((index = parseIntOr(EmailAccounts.globalConfig[0], 0)) >= EmailAccounts.accounts.size()) {
            index = EmailAccounts.accounts.size() - 1;
        }
        return index;
    }
    
    /**
     * A value above the account count is pulled back to count - 1; other values are stored as
     * given. The change stays in memory, marked dirty, until flushGlobalConfig.
     */
    public static final synchronized void setDefaultAccountIndex(int index) {
        if (index > EmailAccounts.accounts.size()) {
            index = EmailAccounts.accounts.size() - 1;
        }
        EmailAccounts.globalConfig[0] = String.valueOf(index);
        EmailAccounts.dirty = true;
    }
    
    /**
     * Same rule as setDefaultAccountIndex, stored in slot 14.
     */
    public static final synchronized void setCurrentAccountIndex(int index) {
        if (index > EmailAccounts.accounts.size()) {
            index = EmailAccounts.accounts.size() - 1;
        }
        EmailAccounts.globalConfig[14] = String.valueOf(index);
        EmailAccounts.dirty = true;
    }
    
    /**
     * Same clamping as getDefaultAccountIndex but on slot 14; its default "-1" comes back as -1.
     */
    public static final synchronized int getCurrentAccountIndex() {
        int index;
        if ((index = parseIntOr(EmailAccounts.globalConfig[14], 0)) >= EmailAccounts.accounts.size()) {
            index = EmailAccounts.accounts.size() - 1;
        }
        return index;
    }
    
    /**
     * Returns -1 when no account has this value in field 10. Otherwise it returns field 25 parsed
     * as an int, with 0 for a non-number.
     */
    public static final synchronized int getPollIntervalByEmail(final String email) {
        final int index = findAccountByEmail(email);
        if (!isValidAccountIndex(index)) {
            return -1;
        }
        return parseIntOr(getAccountField(index, 25), 0);
    }
    
    /**
     * Returns field 26 of the matching account, or "" when none matches.
     */
    public static final synchronized String getAccountFolder(final String email) {
        final int index = findAccountByEmail(email);
        if (!isValidAccountIndex(index)) {
            return "";
        }
        return getAccountField(index, 26);
    }
    
    /**
     * Writes fields 25 and 26 of the matching account with persist set, and returns its index, or
     * -1 when no account matches.
     */
    public static final synchronized int updatePollSettings(final String email, final int interval, final String folder) {
        final int index = findAccountByEmail(email);
        if (!isValidAccountIndex(index)) {
            return -1;
        }
        setAccountField(index, 25, Integer.toString(interval), true);
        setAccountField(index, 26, folder, true);
        return index;
    }
    
    /**
     * Writes globalConfig only when dirty, and clears the flag only if the write succeeds, so a
     * failed write is tried again on the next call.
     */
    private static synchronized boolean saveGlobalConfig() {
        if (EmailAccounts.dirty) {
            EmailAccounts.store.setPersistent(true);
            EmailAccounts.dirty = !EmailAccounts.store.putStringsLimited("GLOBALCONF", EmailAccounts.globalConfig);
            EmailAccounts.store.setPersistent(false);
        }
        return !EmailAccounts.dirty;
    }
    
    /**
     * With no persistListener it saves directly and returns whether the data is now written. With
     * a listener it only sends "PERSIST_GLOBAL" and returns false, since dirty stays set. A clean
     * configuration returns true at once.
     */
    public static final synchronized boolean flushGlobalConfig() {
        if (EmailAccounts.dirty) {
            if (EmailAccounts.persistListener == null) {
                return saveGlobalConfig();
            }
            EmailAccounts.dirty = true;
            EmailAccounts.persistListener.onText("PERSIST_GLOBAL");
        }
        return !EmailAccounts.dirty;
    }
    
    /**
     * Throws NumberFormatException for a non-numeric slot, such as slot 17, whose default is "".
     */
    public static final synchronized int getGlobalInt(final short key) {
        return Integer.parseInt(EmailAccounts.globalConfig[key]);
    }
    
    public static final synchronized String getGlobalString(final short key) {
        return EmailAccounts.globalConfig[key];
    }
    
    /**
     * Like setGlobalString, the change stays in memory until flushGlobalConfig.
     */
    public static final synchronized void setGlobalInt(final short key, final int value) {
        EmailAccounts.globalConfig[key] = String.valueOf(value);
        EmailAccounts.dirty = true;
    }
    
    public static final synchronized void setGlobalString(final short key, final String value) {
        EmailAccounts.globalConfig[key] = value;
        EmailAccounts.dirty = true;
    }
    
    /**
     * Mailbox value written into field 19 by the 1.2 upgrade in loadAccounts.
     */
    public static final String getAllMailboxes() {
        return "all";
    }
    
    /**
     * Tests field 9. An invalid index also counts as blank, because getAccountField returns "" for
     * it.
     */
    public static final boolean hasNoEmailAddress(final int index) {
        return MailTextHelper.isBlank(getAccountField(index, 9));
    }
    
    /**
     * Builds a 30-entry record from the provider row and the arguments. It then appends the record
     * (replaceIndex -1) or replaces the one at replaceIndex, and writes it to the store. Returns
     * the record's index, or -1 for a provider id of 28 or more or a replaceIndex outside the
     * list.
     */
    public static final synchronized int addAccount(final int providerIndex, final String email, final String label, final String secret, final boolean enabled, final String serverHost, final String serverPort, final int replaceIndex, final String folder, final String signature, final String notes) {
        if (providerIndex >= 28) {
            return -1;
        }
        final String[] provider = copyProviderRow(providerIndex);
        final String[] account = new String[30];
        account[0] = String.valueOf(providerIndex);
        account[1] = provider[0];
        account[2] = provider[1];
        account[3] = provider[2];
        // Provider column 7 decides whether a password may be kept; otherwise an encrypted empty
        // string is stored.
        final boolean canSavePassword = "1".equals(provider[7]);
        account[4] = email;
        // Field 5 must be set before setAccountPassword runs, because the label is part of the
        // encryption key.
        account[5] = label;
        account[7] = (enabled ? "1" : "0");
        account[8] = "";
        account[9] = serverHost;
        account[10] = ((folder == null) ? "" : folder);
        account[12] = ((serverPort == null) ? "" : serverPort);
        account[11] = "0";
        account[20] = notes;
        account[19] = signature;
        account[13] = "";
        account[14] = String.valueOf(1);
        account[15] = "";
        // Field 16 starts at the creation time in milliseconds; isAccountLocked ignores it while
        // field 18 is "0".
        account[16] = String.valueOf(System.currentTimeMillis());
        account[17] = "";
        account[18] = "0";
        account[21] = "0";
        account[22] = "0";
        account[23] = "0";
        account[24] = "0";
        // Field 25 comes from provider column 14 and field 26 from a Lang text, the same defaults
        // the upgrade paths use.
        account[25] = getProviderField(providerIndex, (short)14);
        account[26] = Lang.getText(Lang.wideTableE);
        account[27] = "0";
        account[28] = "";
        account[29] = "";
        setAccountPassword(account, (enabled && canSavePassword) ? secret : "");
        // The record is complete in memory before it is placed, so a rejected replaceIndex leaves
        // accounts and the store untouched.
        int index = 0;
        if (replaceIndex == -1) {
            index = EmailAccounts.accounts.size();
            EmailAccounts.accounts.addElement(account);
        }
        else {
            if (replaceIndex < 0 || replaceIndex >= EmailAccounts.accounts.size()) {
                return -1;
            }
            index = replaceIndex;
            EmailAccounts.accounts.setElementAt(account, index);
        }
        persistAccount(index);
        return index;
    }
    
    /**
     * Codes 0, 2 and 3 map to a fixed domain suffix; every other code, listed or not, returns "".
     */
    public static final String getProviderDomainFor(final short code) {
        if (code == 1) {
            return "";
        }
        if (code == 4) {
            return "";
        }
        if (code == 0) {
            return "@yahoo.com";
        }
        if (code == 2) {
            return "@aol.com";
        }
        if (code == 3) {
            return "@aim.com";
        }
        if (code == 6) {
            return "";
        }
        if (code == 9) {
            return "";
        }
        if (code == 10) {
            return "";
        }
        if (code == 11) {
            return "";
        }
        if (code == 12) {
            return "";
        }
        if (code == 13) {
            return "";
        }
        return "";
    }
    
    /**
     * True when another record (not skipIndex) has the same field 5 ignoring case and the same
     * provider id in field 0. If secondary is non-empty, field 17 must also match, ignoring case.
     * Example: "Bob" matches a stored "bob" for the same provider.
     */
    public static final boolean isDuplicateAccount(final String email, final int protocol, final int skipIndex, final String secondary) {
        final int count = EmailAccounts.accounts.size();
        final String upperEmail = email.toUpperCase();
        String upperSecondary = null;
        if (secondary != null && secondary.length() > 0) {
            upperSecondary = secondary.toUpperCase();
        }
        for (int j = 0; j < count; ++j) {
            String[] other;
            if (j != skipIndex && (other = (String[])EmailAccounts.accounts.elementAt(j))[5].toUpperCase().equals(upperEmail) && Integer.parseInt(other[0]) == protocol) {
                if (upperSecondary == null) {
                    return true;
                }
                if (other[17].toUpperCase().equals(upperSecondary)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Stores blank values as "" and encrypts field 6 instead of storing it as given. With persist
     * set, a registered persistListener receives "PERSIST_ACC" instead of an immediate write;
     * otherwise the record is written at once. An invalid index is ignored.
     */
    public static final synchronized void setAccountField(final int index, final int field, final String value, final boolean persist) {
        if (!isValidAccountIndex(index)) {
            return;
        }
        final String[] account = (String[])EmailAccounts.accounts.elementAt(index);
        final String clean = MailTextHelper.isBlank(value) ? "" : value;
        if (field == 6) {
            setAccountPassword(account, clean);
        }
        else {
            account[field] = clean;
        }
        if (persist) {
            if (EmailAccounts.persistListener != null) {
                EmailAccounts.persistListener.onText("PERSIST_ACC");
                return;
            }
            persistAccount(index);
        }
    }
    
    /**
     * Returns "" for an invalid index and the decrypted password for field 6; other fields come
     * back as stored.
     */
    public static final synchronized String getAccountField(final int index, final int field) {
        if (!isValidAccountIndex(index)) {
            return "";
        }
        final String[] account = (String[])EmailAccounts.accounts.elementAt(index);
        if (field == 6) {
            return getAccountPassword(account);
        }
        return account[field];
    }
    
    // The password key is the install salt followed by the account label.
    public static final synchronized String getAccountPassword(final String[] account) {
        // If decryption throws, the stored text is returned unchanged. Because field 5 is part of
        // the key, the result depends on the value of field 5 at the time of the call.
        final String enc = account[6];
        final String key = account[5];
        try {
            return MailTextHelper.decryptText(String.valueOf(EmailAccounts.globalConfig[15]) + key, enc);
        }
        catch (Exception e) {
            return enc;
        }
    }
    
    /**
     * Requires field 5 to be set already, and uses the same salt-plus-label key as
     * getAccountPassword.
     */
    public static final synchronized void setAccountPassword(final String[] account, final String password) {
        final String key = account[5];
        account[6] = MailTextHelper.encryptText(String.valueOf(EmailAccounts.globalConfig[15]) + key, password);
    }
    
    /**
     * Returns the stored array itself, so changes made through it alter the in-memory record but
     * reach the store only through persistAccount.
     */
    public static final synchronized String[] getAccount(final int index) {
        if (!isValidAccountIndex(index)) {
            return null;
        }
        final String[] account;
        return account = (String[])EmailAccounts.accounts.elementAt(index);
    }
    
    /**
     * Keeps the stored keys consecutive, as loadAccounts requires. Removing the last record
     * deletes its key; otherwise each later key moves down by one. Example with 3 records,
     * removing 0: ACCT-0 is deleted and ACCT-1 renamed to it, then ACCT-1 (now gone) is removed
     * and ACCT-2 renamed to ACCT-1. The in-memory record is dropped only if every store step
     * succeeded.
     */
    public static final synchronized boolean removeAccount(final int index) {
        if (!isValidAccountIndex(index)) {
            return false;
        }
        final int size = EmailAccounts.accounts.size();
        boolean ok = true;
        EmailAccounts.store.setPersistent(true);
        if (index == size - 1) {
            if (!EmailAccounts.store.remove("ACCT-" + index)) {
                ok = false;
            }
        }
        else {
            for (int k = 0; k < size; ++k) {
                if (k > index) {
                    final String key = "ACCT-" + k;
                    final String prevKey = "ACCT-" + (k - 1);
                    EmailAccounts.store.remove(prevKey);
                    if (!EmailAccounts.store.renameKey(key, prevKey)) {
                        ok = false;
                        break;
                    }
                }
            }
        }
        EmailAccounts.store.setPersistent(false);
        if (ok) {
            EmailAccounts.accounts.removeElementAt(index);
        }
        return ok;
    }
    
    /**
     * Keeps the rows whose id passes isProviderEnabled (column 21 equal to "1"), in providers
     * order.
     */
    public static final String[][] getVisibleProviders() {
        final Vector vector = new Vector();
        for (int i = 0; i < EmailAccounts.providers.length; ++i) {
            if (isProviderEnabled(Integer.parseInt(EmailAccounts.providers[i][8]))) {
                vector.addElement(EmailAccounts.providers[i]);
            }
        }
        final String[][] result = new String[vector.size()][];
        for (int i = 0; i < result.length; ++i) {
            result[i] = (String[])vector.elementAt(i);
        }
        return result;
    }
    
    /**
     * The outer array is new, but the rows inside are the same arrays as in providers.
     */
    public static final String[][] getAllProviders() {
        final String[][] copy = new String[EmailAccounts.providers.length][];
        System.arraycopy(EmailAccounts.providers, 0, copy, 0, EmailAccounts.providers.length);
        return copy;
    }
    
    /**
     * An unknown id gives null from the lookup, which does not equal "1", so it counts as not
     * enabled.
     */
    public static boolean isProviderEnabled(final int providerId) {
        return "1".equals(getProviderFieldOrNull(providerId, (short)21));
    }
    
    /**
     * Returns column 2 of the row with this id as an int, or -1 for ids outside 0 to 27 or ids
     * with no row.
     */
    public static final int getProviderSortIndex(final int providerId) {
        if (providerId < 0 || providerId >= 28) {
            return -1;
        }
        int sortIndex = -1;
        for (int i = 0; i < EmailAccounts.providers.length; ++i) {
            if (Integer.parseInt(EmailAccounts.providers[i][8]) == providerId) {
                sortIndex = Integer.parseInt(EmailAccounts.providers[i][2]);
                break;
            }
        }
        return sortIndex;
    }
    
    /**
     * Returns "" for ids outside 0 to 27 or ids not in providers; otherwise it returns the
     * requested column of the first matching row. A field past the row's length throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String getProviderField(final int providerId, final short field) {
        String value = "";
        if (providerId < 0 || providerId >= 28) {
            return value;
        }
        for (int i = 0; i < EmailAccounts.providers.length; ++i) {
            if (Integer.parseInt(EmailAccounts.providers[i][8]) == providerId) {
                value = EmailAccounts.providers[i][field].substring(0);
                break;
            }
        }
        return value;
    }
    
    /**
     * Same lookup as getProviderField, but returns null instead of "" when nothing matches.
     */
    private static String getProviderFieldOrNull(final int providerId, final short field) {
        String value = null;
        if (providerId < 0 || providerId >= 28) {
            return value;
        }
        for (int i = 0; i < EmailAccounts.providers.length; ++i) {
            final int rowId = Integer.parseInt(EmailAccounts.providers[i][8]);
            if (rowId == providerId) {
                value = EmailAccounts.providers[i][field];
                break;
            }
        }
        return value;
    }
    
    /**
     * True when column 6 of the row with this id is "1"; false for unknown ids.
     */
    public static final boolean usesSsl(final int providerId) {
        if (providerId < 0 || providerId >= 28) {
            return false;
        }
        for (int i = 0; i < EmailAccounts.providers.length; ++i) {
            if (Integer.parseInt(EmailAccounts.providers[i][8]) == providerId) {
                return "1".equals(EmailAccounts.providers[i][6]);
            }
        }
        return false;
    }
    
    /**
     * Returns a new array holding the row's entries, so the caller may change it without touching
     * providers; returns null for unknown ids.
     */
    public static final String[] copyProviderRow(final int providerId) {
        if (providerId < 0 || providerId >= 28) {
            return null;
        }
        String[] row = null;
        for (int i = 0; i < EmailAccounts.providers.length; ++i) {
            if (Integer.parseInt(EmailAccounts.providers[i][8]) == providerId) {
                row = EmailAccounts.providers[i];
                break;
            }
        }
        if (row == null) {
            return null;
        }
        final String[] copy = new String[row.length];
        System.arraycopy(row, 0, copy, 0, row.length);
        return copy;
    }
    
    /**
     * False when there are no accounts, since field 0 of index -1 comes back as "".
     */
    public static final boolean defaultAccountUsesSsl() {
        boolean enabled = false;
        final int index = getDefaultAccountIndex();
        final String value = getAccountField(index, 0);
        if (!MailTextHelper.isBlank(value)) {
            final int parsed = Integer.parseInt(value);
            enabled = usesSsl(parsed);
        }
        return enabled;
    }
    
    /**
     * Writes the record at index under "ACCT-" + index. Returns false for an invalid index or a
     * failed write.
     */
    public static final synchronized boolean persistAccount(final int index) {
        if (!isValidAccountIndex(index)) {
            return false;
        }
        EmailAccounts.store.setPersistent(true);
        final boolean saved = EmailAccounts.store.putStringsLimited("ACCT-" + index, (String[])EmailAccounts.accounts.elementAt(index));
        EmailAccounts.store.setPersistent(false);
        return saved;
    }
    
    private static final boolean isValidAccountIndex(final int index) {
        return index >= 0 && index < EmailAccounts.accounts.size();
    }
    
    /**
     * Like isDuplicateAccount, but compares field 4 exactly, with case, and has no secondary
     * check.
     */
    public static final synchronized boolean isDuplicateServer(final String host, final int protocol, final int skipIndex) {
        final int size = EmailAccounts.accounts.size();
        for (int j = 0; j < size; ++j) {
            String[] other;
            if (j != skipIndex && (other = (String[])EmailAccounts.accounts.elementAt(j))[4].compareTo(host) == 0 && Integer.parseInt(other[0]) == protocol) {
                return true;
            }
        }
        return false;
    }
    
    public static final int getSelectedProviderIdValue() {
        return EmailAccounts.selectedProviderId;
    }
    
    /**
     * Re-applies the skin only when the id differs from the current one or force is set. A
     * negative id keeps the current selection, or picks 3 if there is none yet. When the selection
     * actually changes, Lang, the skin name and the title and default images switch to
     * providerNames at that id, so it must be 0 to 8. The colour theme is applied on every call
     * using the id as passed, so -1 gets its own palette.
     */
    public static final void selectProvider(final int providerId, final boolean force) {
        Menu.setDefaultAlign((short)1);
        Menu.setShowScroll(false);
        Menu.setWide(false);
        final int previous = EmailAccounts.selectedProviderId;
        int changed;
        // changed is 0 only for a repeat of the current id without force; before any selection it
        // is always 1.
        if ((changed = (!force && EmailAccounts.selectedProviderId != Integer.MAX_VALUE && providerId == EmailAccounts.selectedProviderId) ? 0 : 1) != 0) {
            if (providerId < 0) {
                if (EmailAccounts.selectedProviderId == Integer.MAX_VALUE) {
                    EmailAccounts.selectedProviderId = 3;
                }
            }
            else {
                EmailAccounts.selectedProviderId = providerId;
            }
            if (previous != EmailAccounts.selectedProviderId) {
                Lang.setIndex(EmailAccounts.providerNames[EmailAccounts.selectedProviderId], EmailAccounts.selectedProviderId);
                Menu.setStaticReady(false);
                MailTextHelper.setSkinName(EmailAccounts.providerNames[EmailAccounts.selectedProviderId]);
                Menu.setTitleImage(1048576);
                Menu.setDefaultImage(1048832);
            }
        }
        Menu.setTruncateStart(false);
        applyProviderTheme(providerId);
    }
    
    /**
     * Each branch passes one fixed palette to Menu and ImageItem2. Ids 2, 8 and 7 and the fallback
     * branch also switch Menu to wide mode, after selectProvider has turned it off.
     */
    private static void applyProviderTheme(final int providerId) {
        if (providerId == -1) {
            Menu.setColors(0, 16777215, 3355443, 128, 14737632, 15401099, 12715622, 16777215, 16777215, 2105488, 16777215, 0, 0, 0, 2105599, 10855845, 2509866, 16777215, 16777215, 2105599, 14737632, 10855845, 16720554, 5000268, 16777215, 14737632, 2105504, 0, 65280, 14737632, 16777215, 0, 0, 0, 0, 0, 255, 11184810, 14737632, 128);
        }
        else if (providerId == 2) {
            Menu.setColors(0, 16777215, 3355443, 128, 13750737, 16771975, 16427337, 0, 16777215, 7810702, 16777215, 0, 0, 10855845, 16711680, 7810702, 2509866, 15132390, 0, 16771975, 14737632, 10855845, 16764416, 16427337, 16777215, 14737632, 2105504, 0, 65280, 14737632, 16777215, 0, 0, 0, 0, 0, 255, 11184810, 13750737, 128);
            Menu.setWide(true);
            ImageItem2.setColors(13816530, 12953289);
        }
        else if (providerId == 1) {
            Menu.setColors(0, 16777215, 0, 128, 13750737, 11329000, 4895164, 0, 16777215, 11329000, 16777215, 0, 0, 10855845, 16711680, 11329000, 2509866, 11717867, 16777215, 11329000, 14214891, 13755113, 4895164, 5000268, 0, 14737632, 2105504, 0, 65280, 14737632, 16777215, 0, 0, 0, 0, 0, 255, 11184810, 13750737, 128);
            ImageItem2.setColors(15201527, 15201527);
        }
        else if (providerId == 8) {
            Menu.setColors(0, 16777215, 0, 128, 13750737, 11329000, 4895164, 0, 16777215, 11329000, 16777215, 0, 0, 10855845, 16711680, 11329000, 2509866, 11717867, 16777215, 11329000, 14214891, 13755113, 4895164, 5000268, 0, 14737632, 2105504, 0, 65280, 14737632, 16777215, 0, 0, 0, 0, 0, 255, 11184810, 13750737, 128);
            Menu.setWide(true);
            ImageItem2.setColors(15201527, 15201527);
        }
        else if (providerId == 0) {
            Menu.setColors(0, 16777215, 3355443, 128, 13750737, 1586064, 20098, 16777215, 16777215, 1586064, 16777215, 0, 0, 10855845, 16711680, 1586064, 2509866, 11717867, 16777215, 1586064, 14737632, 10855845, 20098, 5000268, 16777215, 14737632, 2105504, 0, 65280, 14737632, 16777215, 0, 0, 0, 0, 0, 255, 11184810, 13750737, 128);
            ImageItem2.setColors(16244653, 15819813);
        }
        else if (providerId == 5) {
            Menu.setColors(0, 16777215, 3355443, 128, 13750737, 1586064, 20098, 16777215, 16777215, 1586064, 16777215, 0, 0, 10855845, 16711680, 1586064, 2509866, 11717867, 16777215, 1586064, 14737632, 10855845, 20098, 5000268, 16777215, 14737632, 2105504, 0, 65280, 14737632, 16777215, 0, 0, 0, 0, 0, 255, 11184810, 13750737, 128);
            ImageItem2.setColors(16244653, 15819813);
        }
        else if (providerId == 6) {
            Menu.setColors(0, 16777215, 3355443, 128, 13750737, 1586064, 20098, 16777215, 16777215, 1586064, 16777215, 0, 0, 10855845, 16711680, 1586064, 2509866, 11717867, 16777215, 1586064, 14737632, 10855845, 20098, 5000268, 16777215, 14737632, 2105504, 0, 65280, 14737632, 16777215, 0, 0, 0, 0, 0, 255, 11184810, 13750737, 128);
            ImageItem2.setColors(16244653, 15819813);
        }
        else if (providerId == 4) {
            Menu.setColors(0, 16777215, 3355443, 128, 13750737, 1586064, 20098, 16777215, 16777215, 1586064, 16777215, 0, 0, 10855845, 16711680, 1586064, 2509866, 11717867, 16777215, 1586064, 14737632, 10855845, 20098, 5000268, 16777215, 14737632, 2105504, 0, 65280, 14737632, 16777215, 0, 0, 0, 0, 0, 255, 11184810, 13750737, 128);
            ImageItem2.setColors(16244653, 15819813);
        }
        else if (providerId == 7) {
            Menu.setColors(0, 16777215, 3355443, 128, 13750737, 11277595, 12982560, 16777215, 16777215, 11277595, 16777215, 0, 0, 5000268, 16711680, 11277595, 2509866, 15132390, 0, 12982560, 14737632, 10855845, 11277595, 12982560, 16777215, 5000268, 2105504, 0, 65280, 5000268, 16777215, 0, 0, 0, 0, 0, 255, 11184810, 13750737, 128);
            Menu.setWide(true);
            ImageItem2.setColors(13460580, 0);
        }
        else {
            Menu.setColors(0, 16777215, 3355443, 128, 13750737, 10855845, 3355443, 0, 16777215, 5000268, 16777215, 0, 0, 10855845, 16711680, 5000268, 10040166, 15132390, 16777215, 5000268, 15721711, 10855845, 5000268, 3355443, 16777215, 14737632, 2105504, 0, 65280, 14737632, 16777215, 0, 0, 0, 0, 0, 255, 11184810, 0, 16777215);
            ImageItem2.setColors(15721711, 13750737);
            Menu.setWide(true);
        }
    }
    
    /**
     * Trims before parsing and returns fallback for any non-number; text must not be null, since
     * trim would throw.
     */
    public static final int parseIntOr(final String text, final int fallback) {
        try {
            return Integer.parseInt(text.trim());
        }
        catch (NumberFormatException e) {
            return fallback;
        }
    }
    
    /**
     * Same rule as parseIntOr for long values; text must not be null.
     */
    private static long parseLongOr(final String text, final long fallback) {
        try {
            return Long.parseLong(text.trim());
        }
        catch (NumberFormatException e) {
            return fallback;
        }
    }
    
    /**
     * Column 0 of the given record holds the provider id.
     */
    public static Image getProviderIcon(final String[] row, final int size) {
        final short providerId = (short)Integer.parseInt(row[0]);
        return loadProviderIcon(providerId, size);
    }
    
    /**
     * Enabled providers get an image drawn with their localized name; others get MailTextHelper's
     * icon 1048576.
     */
    public static Image loadProviderIcon(final short providerId, final int size) {
        if (isProviderEnabled(providerId)) {
            return drawProviderIcon(size, getProviderNameFor(new StringBuffer().append("").append(providerId).toString()));
        }
        return MailTextHelper.getIcon(1048576);
    }
    
    /**
     * Draws a 24-pixel-high banner of the given width and centres the name on it, truncated to
     * fit. The text's top sits at (24 - font height) / 2, for example 4 for a 16-pixel font.
     */
    private static final Image drawProviderIcon(final int width, final String text) {
        final Image image = Image.createImage(width, 24);
        final Graphics gr = image.getGraphics();
        gr.setColor(Menu.bannerAltColor);
        gr.fillRect(0, 0, width, 24);
        final Font font = Menu.defaultFont;
        gr.setColor(Menu.highlightTextColor);
        gr.setFont(font);
        gr.drawString(Menu.truncateFont(font, text, width), width / 2, (24 - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        return image;
    }
    
    /**
     * Indexes 0 to 8 are encoded as given; any other value falls back to 3.
     */
    public static int getProviderIconKey(final int index) {
        if (index >= 0 && index < 9) {
            return MailTextHelper.encodeIconKey(1050368, index);
        }
        return MailTextHelper.encodeIconKey(1050368, 3);
    }
    
    /**
     * A null array gives an empty Vector, never null.
     */
    public static final Vector toVector(final String[] array) {
        if (array == null) {
            return new Vector();
        }
        final Vector vector = new Vector(array.length);
        for (int i = 0; i < array.length; ++i) {
            vector.addElement(array[i]);
        }
        return vector;
    }
    
    /**
     * A null or empty Vector gives an empty array, never null; elements must be Strings or the
     * cast throws.
     */
    public static final String[] toArray(final Vector vector) {
        if (vector == null) {
            return new String[0];
        }
        if (vector.size() <= 0) {
            return new String[0];
        }
        final String[] array = new String[vector.size()];
        for (int i = 0; i < vector.size(); ++i) {
            array[i] = (String)vector.elementAt(i);
        }
        return array;
    }
    
    // MD5 of the low bytes of the string's characters, as lowercase hex.
    public static final String md5(final String input) {
        // The steps below follow the MD5 standard: pad the message, pack it into words, then run
        // four rounds per 64-byte block.
        final byte[] bytes = new byte[input.length()];
        for (int i = 0; i < input.length(); ++i) {
            final byte b = (byte)(input.charAt(i) & '\u00ff');
            bytes[i] = b;
        }
        // Message length in bits, written little-endian into the last 8 bytes.
        long bitLength = bytes.length * 8;
        // padLen brings the total to a multiple of 64 with room for the 0x80 byte and the 8 length
        // bytes. Example: 3 bytes give padLen 61 and one 64-byte block; 60 bytes give padLen 68
        // and two blocks.
        final int rem = bytes.length % 64;
        int padLen;
        if (rem < 56) {
            padLen = 64 - rem;
        }
        else {
            padLen = 64 - rem + 64;
        }
        final byte[] padded = new byte[bytes.length + padLen];
        for (int nextIdx = 0; nextIdx < bytes.length; ++nextIdx) {
            padded[nextIdx] = bytes[nextIdx];
        }
        // The 0x80 byte, -128 as a Java byte, marks the end of the message; the other padding
        // bytes are zero from array creation.
        padded[bytes.length] = -128;
        int idx;
        for (idx = padded.length + 1; idx < padded.length - 8; ++idx) {
            padded[idx] = 0;
        }
        for (idx = 0; idx < 8; ++idx) {
            final byte b2 = (byte)(bitLength & 0xFFL);
            padded[padded.length - 8 + idx] = b2;
            bitLength >>= 8;
        }
        // Standard MD5 starting values for the four state words.
        int tu32_A = 1732584193;
        int tu32_B = -271733879;
        int tu32_C = -1732584194;
        int tu32_D = 271733878;
        // Bytes are packed little-endian, four per 32-bit word.
        final int[] words = new int[padded.length / 4];
        for (idx = 0; idx < padded.length; idx += 4) {
            words[idx / 4] = (padded[idx] & 0xFF) + ((padded[idx + 1] & 0xFF) << 8) + ((padded[idx + 2] & 0xFF) << 16) + ((padded[idx + 3] & 0xFF) << 24);
        }
        // Each pass handles one 64-byte block of 16 words in four rounds of 16 steps.
        for (int m = 0; m < words.length / 16; ++m) {
            // idx is reused here to save the block's starting A, and b3, cntr and temp save B, C
            // and D; all four are added back after the block.
            idx = tu32_A;
            int b3 = tu32_B;
            int cntr = tu32_C;
            int temp = tu32_D;
            tu32_A = b3 + rotateLeft(tu32_A + (b3 & cntr | ~b3 & temp) + words[0 + 16 * m] - 680876936, 7);
            tu32_D = tu32_A + rotateLeft(temp + (tu32_A & b3 | ~tu32_A & cntr) + words[1 + 16 * m] - 389564586, 12);
            tu32_C = tu32_D + rotateLeft(cntr + (tu32_D & tu32_A | ~tu32_D & b3) + words[2 + 16 * m] + 606105819, 17);
            tu32_B = tu32_C + rotateLeft(b3 + (tu32_C & tu32_D | ~tu32_C & tu32_A) + words[3 + 16 * m] - 1044525330, 22);
            tu32_A = tu32_B + rotateLeft(tu32_A + (tu32_B & tu32_C | ~tu32_B & tu32_D) + words[4 + 16 * m] - 176418897, 7);
            tu32_D = tu32_A + rotateLeft(tu32_D + (tu32_A & tu32_B | ~tu32_A & tu32_C) + words[5 + 16 * m] + 1200080426, 12);
            tu32_C = tu32_D + rotateLeft(tu32_C + (tu32_D & tu32_A | ~tu32_D & tu32_B) + words[6 + 16 * m] - 1473231341, 17);
            tu32_B = tu32_C + rotateLeft(tu32_B + (tu32_C & tu32_D | ~tu32_C & tu32_A) + words[7 + 16 * m] - 45705983, 22);
            tu32_A = tu32_B + rotateLeft(tu32_A + (tu32_B & tu32_C | ~tu32_B & tu32_D) + words[8 + 16 * m] + 1770035416, 7);
            tu32_D = tu32_A + rotateLeft(tu32_D + (tu32_A & tu32_B | ~tu32_A & tu32_C) + words[9 + 16 * m] - 1958414417, 12);
            tu32_C = tu32_D + rotateLeft(tu32_C + (tu32_D & tu32_A | ~tu32_D & tu32_B) + words[10 + 16 * m] - 42063, 17);
            tu32_B = tu32_C + rotateLeft(tu32_B + (tu32_C & tu32_D | ~tu32_C & tu32_A) + words[11 + 16 * m] - 1990404162, 22);
            tu32_A = tu32_B + rotateLeft(tu32_A + (tu32_B & tu32_C | ~tu32_B & tu32_D) + words[12 + 16 * m] + 1804603682, 7);
            tu32_D = tu32_A + rotateLeft(tu32_D + (tu32_A & tu32_B | ~tu32_A & tu32_C) + words[13 + 16 * m] - 40341101, 12);
            tu32_C = tu32_D + rotateLeft(tu32_C + (tu32_D & tu32_A | ~tu32_D & tu32_B) + words[14 + 16 * m] - 1502002290, 17);
            tu32_B = tu32_C + rotateLeft(tu32_B + (tu32_C & tu32_D | ~tu32_C & tu32_A) + words[15 + 16 * m] + 1236535329, 22);
            // Second round: a different selection function, a different word order and shifts of
            // 5, 9, 14 and 20.
            tu32_A = tu32_B + rotateLeft(tu32_A + (tu32_B & tu32_D | tu32_C & ~tu32_D) + words[1 + 16 * m] - 165796510, 5);
            tu32_D = tu32_A + rotateLeft(tu32_D + (tu32_A & tu32_C | tu32_B & ~tu32_C) + words[6 + 16 * m] - 1069501632, 9);
            tu32_C = tu32_D + rotateLeft(tu32_C + (tu32_D & tu32_B | tu32_A & ~tu32_B) + words[11 + 16 * m] + 643717713, 14);
            tu32_B = tu32_C + rotateLeft(tu32_B + (tu32_C & tu32_A | tu32_D & ~tu32_A) + words[0 + 16 * m] - 373897302, 20);
            tu32_A = tu32_B + rotateLeft(tu32_A + (tu32_B & tu32_D | tu32_C & ~tu32_D) + words[5 + 16 * m] - 701558691, 5);
            tu32_D = tu32_A + rotateLeft(tu32_D + (tu32_A & tu32_C | tu32_B & ~tu32_C) + words[10 + 16 * m] + 38016083, 9);
            tu32_C = tu32_D + rotateLeft(tu32_C + (tu32_D & tu32_B | tu32_A & ~tu32_B) + words[15 + 16 * m] - 660478335, 14);
            tu32_B = tu32_C + rotateLeft(tu32_B + (tu32_C & tu32_A | tu32_D & ~tu32_A) + words[4 + 16 * m] - 405537848, 20);
            tu32_A = tu32_B + rotateLeft(tu32_A + (tu32_B & tu32_D | tu32_C & ~tu32_D) + words[9 + 16 * m] + 568446438, 5);
            tu32_D = tu32_A + rotateLeft(tu32_D + (tu32_A & tu32_C | tu32_B & ~tu32_C) + words[14 + 16 * m] - 1019803690, 9);
            tu32_C = tu32_D + rotateLeft(tu32_C + (tu32_D & tu32_B | tu32_A & ~tu32_B) + words[3 + 16 * m] - 187363961, 14);
            tu32_B = tu32_C + rotateLeft(tu32_B + (tu32_C & tu32_A | tu32_D & ~tu32_A) + words[8 + 16 * m] + 1163531501, 20);
            tu32_A = tu32_B + rotateLeft(tu32_A + (tu32_B & tu32_D | tu32_C & ~tu32_D) + words[13 + 16 * m] - 1444681467, 5);
            tu32_D = tu32_A + rotateLeft(tu32_D + (tu32_A & tu32_C | tu32_B & ~tu32_C) + words[2 + 16 * m] - 51403784, 9);
            tu32_C = tu32_D + rotateLeft(tu32_C + (tu32_D & tu32_B | tu32_A & ~tu32_B) + words[7 + 16 * m] + 1735328473, 14);
            tu32_B = tu32_C + rotateLeft(tu32_B + (tu32_C & tu32_A | tu32_D & ~tu32_A) + words[12 + 16 * m] - 1926607734, 20);
            // Third round mixes the other three words with XOR.
            tu32_A = tu32_B + rotateLeft(tu32_A + (tu32_B ^ tu32_C ^ tu32_D) + words[5 + 16 * m] - 378558, 4);
            tu32_D = tu32_A + rotateLeft(tu32_D + (tu32_A ^ tu32_B ^ tu32_C) + words[8 + 16 * m] - 2022574463, 11);
            tu32_C = tu32_D + rotateLeft(tu32_C + (tu32_D ^ tu32_A ^ tu32_B) + words[11 + 16 * m] + 1839030562, 16);
            tu32_B = tu32_C + rotateLeft(tu32_B + (tu32_C ^ tu32_D ^ tu32_A) + words[14 + 16 * m] - 35309556, 23);
            tu32_A = tu32_B + rotateLeft(tu32_A + (tu32_B ^ tu32_C ^ tu32_D) + words[1 + 16 * m] - 1530992060, 4);
            tu32_D = tu32_A + rotateLeft(tu32_D + (tu32_A ^ tu32_B ^ tu32_C) + words[4 + 16 * m] + 1272893353, 11);
            tu32_C = tu32_D + rotateLeft(tu32_C + (tu32_D ^ tu32_A ^ tu32_B) + words[7 + 16 * m] - 155497632, 16);
            tu32_B = tu32_C + rotateLeft(tu32_B + (tu32_C ^ tu32_D ^ tu32_A) + words[10 + 16 * m] - 1094730640, 23);
            tu32_A = tu32_B + rotateLeft(tu32_A + (tu32_B ^ tu32_C ^ tu32_D) + words[13 + 16 * m] + 681279174, 4);
            tu32_D = tu32_A + rotateLeft(tu32_D + (tu32_A ^ tu32_B ^ tu32_C) + words[0 + 16 * m] - 358537222, 11);
            tu32_C = tu32_D + rotateLeft(tu32_C + (tu32_D ^ tu32_A ^ tu32_B) + words[3 + 16 * m] - 722521979, 16);
            tu32_B = tu32_C + rotateLeft(tu32_B + (tu32_C ^ tu32_D ^ tu32_A) + words[6 + 16 * m] + 76029189, 23);
            tu32_A = tu32_B + rotateLeft(tu32_A + (tu32_B ^ tu32_C ^ tu32_D) + words[9 + 16 * m] - 640364487, 4);
            tu32_D = tu32_A + rotateLeft(tu32_D + (tu32_A ^ tu32_B ^ tu32_C) + words[12 + 16 * m] - 421815835, 11);
            tu32_C = tu32_D + rotateLeft(tu32_C + (tu32_D ^ tu32_A ^ tu32_B) + words[15 + 16 * m] + 530742520, 16);
            tu32_B = tu32_C + rotateLeft(tu32_B + (tu32_C ^ tu32_D ^ tu32_A) + words[2 + 16 * m] - 995338651, 23);
            // Fourth round: the OR-with-complement function and shifts of 6, 10, 15 and 21.
            tu32_A = tu32_B + rotateLeft(tu32_A + (tu32_C ^ (tu32_B | ~tu32_D)) + words[0 + 16 * m] - 198630844, 6);
            tu32_D = tu32_A + rotateLeft(tu32_D + (tu32_B ^ (tu32_A | ~tu32_C)) + words[7 + 16 * m] + 1126891415, 10);
            tu32_C = tu32_D + rotateLeft(tu32_C + (tu32_A ^ (tu32_D | ~tu32_B)) + words[14 + 16 * m] - 1416354905, 15);
            tu32_B = tu32_C + rotateLeft(tu32_B + (tu32_D ^ (tu32_C | ~tu32_A)) + words[5 + 16 * m] - 57434055, 21);
            tu32_A = tu32_B + rotateLeft(tu32_A + (tu32_C ^ (tu32_B | ~tu32_D)) + words[12 + 16 * m] + 1700485571, 6);
            tu32_D = tu32_A + rotateLeft(tu32_D + (tu32_B ^ (tu32_A | ~tu32_C)) + words[3 + 16 * m] - 1894986606, 10);
            tu32_C = tu32_D + rotateLeft(tu32_C + (tu32_A ^ (tu32_D | ~tu32_B)) + words[10 + 16 * m] - 1051523, 15);
            tu32_B = tu32_C + rotateLeft(tu32_B + (tu32_D ^ (tu32_C | ~tu32_A)) + words[1 + 16 * m] - 2054922799, 21);
            tu32_A = tu32_B + rotateLeft(tu32_A + (tu32_C ^ (tu32_B | ~tu32_D)) + words[8 + 16 * m] + 1873313359, 6);
            tu32_D = tu32_A + rotateLeft(tu32_D + (tu32_B ^ (tu32_A | ~tu32_C)) + words[15 + 16 * m] - 30611744, 10);
            tu32_C = tu32_D + rotateLeft(tu32_C + (tu32_A ^ (tu32_D | ~tu32_B)) + words[6 + 16 * m] - 1560198380, 15);
            tu32_B = tu32_C + rotateLeft(tu32_B + (tu32_D ^ (tu32_C | ~tu32_A)) + words[13 + 16 * m] + 1309151649, 21);
            tu32_A = tu32_B + rotateLeft(tu32_A + (tu32_C ^ (tu32_B | ~tu32_D)) + words[4 + 16 * m] - 145523070, 6);
            tu32_D = tu32_A + rotateLeft(tu32_D + (tu32_B ^ (tu32_A | ~tu32_C)) + words[11 + 16 * m] - 1120210379, 10);
            tu32_C = tu32_D + rotateLeft(tu32_C + (tu32_A ^ (tu32_D | ~tu32_B)) + words[2 + 16 * m] + 718787259, 15);
            tu32_B = tu32_C + rotateLeft(tu32_B + (tu32_D ^ (tu32_C | ~tu32_A)) + words[9 + 16 * m] - 343485551, 21);
            tu32_A += idx;
            tu32_B += b3;
            tu32_C += cntr;
            tu32_D += temp;
        }
        // Each state word is printed low byte first, which gives the usual MD5 hex order.
        return new StringBuffer().append(toHexLittleEndian(tu32_A)).append(toHexLittleEndian(tu32_B)).append(toHexLittleEndian(tu32_C)).append(toHexLittleEndian(tu32_D)).toString();
    }
    
    /**
     * The unsigned right shift keeps sign bits from filling the vacated positions; bits must be 1
     * to 31.
     */
    private static int rotateLeft(final int value, final int bits) {
        return value << bits | value >>> 32 - bits;
    }
    
    /**
     * Emits the four bytes low byte first, each as two lowercase hex digits. Example: 0x12345678
     * gives "78563412".
     */
    private static String toHexLittleEndian(int value) {
        final StringBuffer buffer = new StringBuffer();
        for (int n = 0; n < 4; ++n) {
            buffer.append(Integer.toString(value >> 4 & 0xF, 16));
            buffer.append(Integer.toString(value & 0xF, 16));
            value >>= 8;
        }
        return buffer.toString();
    }
    
    /**
     * Fills the name tables once, on first use, so Lang must be initialized by then. monthNames is
     * indexed by Calendar.MONTH (0 to 11) and dayNames by DAY_OF_WEEK minus 1, so entry 0 is
     * Sunday.
     */
    private static final void initDateNames() {
        if (EmailAccounts.monthNames == null) {
            EmailAccounts.monthNames = new String[] { Lang.getString(65), Lang.getString(69), Lang.getString(70), Lang.getString(71), Lang.getString(72), Lang.getString(73), Lang.getString(74), Lang.getString(75), Lang.getString(76), Lang.getString(66), Lang.getString(67), Lang.getString(68) };
        }
        if (EmailAccounts.dayNames == null) {
            EmailAccounts.dayNames = new String[] { Lang.getString(64), Lang.getString(58), Lang.getString(59), Lang.getString(60), Lang.getString(61), Lang.getString(62), Lang.getString(63) };
        }
    }
    
    /**
     * With withDay the text is day name, day of month, month name and year, then a space; without
     * it, month name, day and a comma. withTime appends Calendar.HOUR (the 12-hour value 0 to 11),
     * minutes and seconds, each padded to two digits, then AM or PM and the time zone ID. Example:
     * 9:05:03 in the morning prints "09:05:03 AM".
     */
    public static final String formatDate(final Date date, final boolean withDay, final boolean withTime) {
        initDateNames();
        final Calendar c = Calendar.getInstance();
        c.setTime(date);
        final StringBuffer buffer = withDay ? new StringBuffer(new StringBuffer().append(EmailAccounts.dayNames[c.get(Calendar.DAY_OF_WEEK) - 1]).append(", ").append(c.get(Calendar.DAY_OF_MONTH)).append(" ").append(EmailAccounts.monthNames[c.get(Calendar.MONTH)]).append(" ").append(c.get(Calendar.YEAR)).append(" ").toString()) : new StringBuffer(new StringBuffer().append(EmailAccounts.monthNames[c.get(Calendar.MONTH)]).append(" ").append(c.get(Calendar.DAY_OF_MONTH)).append(", ").toString());
        if (withTime) {
            int part;
            if ((part = c.get(Calendar.HOUR)) < 10) {
                buffer.append('0');
            }
            buffer.append(part);
            buffer.append(':');
            if ((part = c.get(Calendar.MINUTE)) < 10) {
                buffer.append('0');
            }
            buffer.append(part);
            buffer.append(':');
            if ((part = c.get(Calendar.SECOND)) < 10) {
                buffer.append('0');
            }
            buffer.append(part);
            buffer.append((c.get(Calendar.AM_PM) == 0) ? " AM " : " PM ");
            buffer.append(c.getTimeZone().getID());
        }
        return buffer.toString();
    }
    
    /**
     * An account is locked only while field 18 holds something other than "0" and the time in
     * field 16 lies in the future. An unparseable field 16 counts as Long.MAX_VALUE, so such an
     * account stays locked.
     */
    public static final boolean isAccountLocked(final int index) {
        if (!isValidAccountIndex(index)) {
            return false;
        }
        final String[] account;
        if (!MailTextHelper.isBlank((account = (String[])EmailAccounts.accounts.elementAt(index))[18])) {
            if (account[18].equals("0")) {
                return false;
            }
            final long lockedUntil = parseLongOr(account[16], Long.MAX_VALUE);
            if (lockedUntil > System.currentTimeMillis()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * True when the default account's provider id (field 0) is 1; false with no accounts.
     */
    public static final synchronized boolean isSelectedAccountActive() {
        final int index = getDefaultAccountIndex();
        if (index < 0) {
            return false;
        }
        final short type = (short)Integer.parseInt(getAccountField(index, 0));
        return type == 1;
    }
    
    /**
     * Adds a listener once; adding the same object again is ignored.
     */
    public static void addListener(final TextListener listener) {
        if (EmailAccounts.listeners == null) {
            EmailAccounts.listeners = new Vector();
        }
        if (EmailAccounts.listeners.indexOf(listener) == -1) {
            EmailAccounts.listeners.addElement(listener);
        }
    }
    
    /**
     * Removes every occurrence; Vector matches with equals, so equal listeners go too.
     */
    public static void removeListener(final TextListener listener) {
        if (EmailAccounts.listeners != null) {
            while (EmailAccounts.listeners.indexOf(listener) != -1) {
                EmailAccounts.listeners.removeElement(listener);
            }
        }
    }
    
    /**
     * Returns false for a null listener or before any listener has been registered.
     */
    public static boolean hasListener(final TextListener listener) {
        boolean found = false;
        if (listener == null || EmailAccounts.listeners == null) {
            return found;
        }
        found = EmailAccounts.listeners.contains(listener);
        return found;
    }
    
    public static short getDefaultProviderId() {
        return EmailAccounts.defaultProviderId;
    }
    
    /**
     * Out-of-range indexes give "" instead of throwing.
     */
    public static String getDomainByIndex(final int index) {
        if (index >= 0 && index < EmailAccounts.domainSuffixes.length) {
            return EmailAccounts.domainSuffixes[index];
        }
        return "";
    }
    
    /**
     * Provider id of the default account, or -1 when there are no accounts; a non-numeric field 0
     * throws NumberFormatException.
     */
    public static short getSelectedProviderType() {
        final int index = getDefaultAccountIndex();
        if (index < 0) {
            return -1;
        }
        return (short)Integer.parseInt(getAccountField(index, 0));
    }
    
    /**
     * Starts at 300, takes provider column 12 when it is not empty, and caps the result at 300.
     * Example: a column of "32" gives 32, "500" gives 300, and a null account gives 300.
     */
    public static int getMaxTextLength(final String[] account) {
        int maxLength = 300;
        if (account != null) {
            final String value = getProviderField(Integer.parseInt(account[0]), (short)12);
            if (value.length() > 0) {
                maxLength = Integer.parseInt(value);
            }
            if (maxLength > 300) {
                maxLength = 300;
            }
        }
        return maxLength;
    }
    
    /**
     * Returns false at once when the Lang table text is blank, and features 7 and 25 are never
     * allowed. Features 1 and 26 are allowed when flag is false or the default account's field 17
     * is blank; otherwise they fall through to the bit test. Each remaining feature is allowed
     * when its bit in global slot 5 is clear. Example: slot 5 = "4" (binary 100) blocks feature 2,
     * and the default "0" blocks none.
     */
    public static final boolean isFeatureAllowed(final int feature, final boolean flag) {
        final String tableValue = Lang.getText(Lang.tableI);
        if (MailTextHelper.isBlank(tableValue)) {
            return false;
        }
        final boolean matchA = 1 == feature || 26 == feature;
        final boolean matchB = 7 == feature || 25 == feature;
        if (matchA) {
            if (!flag) {
                return true;
            }
            final String value = getAccountField(getDefaultAccountIndex(), 17);
            if (MailTextHelper.isBlank(value)) {
                return true;
            }
        }
        else if (matchB) {
            return false;
        }
        final int bits = getGlobalInt((short)5);
        final boolean result = ((bits >> feature) & 0x1) == 0x0;
        return result;
    }
    
    /**
     * code must be a valid row index of ruleTable, and the returned array is the table's own row.
     */
    public static short[] getProviderRules(final short code) {
        return EmailAccounts.ruleTable[code];
    }
    
    /**
     * Returns the smallest number from 1 to 5 not used in field 13 of any account, or 0 when all
     * five are taken. Example: accounts holding "1" and "3" give 2.
     */
    public static final int getFreeSlotIndex() {
        final Vector slots = new Vector(EmailAccounts.accounts.size());
        for (int count = EmailAccounts.accounts.size(), i = 0; i < count; ++i) {
            slots.addElement(((String[])EmailAccounts.accounts.elementAt(i))[13]);
        }
        for (int i = 1; i <= 5; ++i) {
            if (slots.indexOf(new StringBuffer().append("").append(i).toString()) == -1) {
                return i;
            }
        }
        return 0;
    }
    
    public static final boolean isValidFlag(final short flag) {
        return flag == 0 || flag == 1;
    }
    
    /**
     * Current time in the layout built by formatDateTime.
     */
    public static final String getCurrentDateString() {
        return formatDateTime(new Date(System.currentTimeMillis()));
    }
    
    /**
     * Produces day name, day, month name, year, a 24-hour zero-padded time and the zone's raw
     * offset as a sign and four digits. The raw offset leaves out daylight saving.
     */
    private static String formatDateTime(final Date date) {
        initDateNames();
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        final StringBuffer buffer = new StringBuffer();
        buffer.append(EmailAccounts.dayNames[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
        buffer.append(", ");
        buffer.append(calendar.get(Calendar.DAY_OF_MONTH));
        buffer.append(' ');
        buffer.append(EmailAccounts.monthNames[calendar.get(Calendar.MONTH)]);
        buffer.append(' ');
        buffer.append(calendar.get(Calendar.YEAR));
        buffer.append(' ');
        appendPadded(buffer, calendar.get(Calendar.HOUR_OF_DAY), 2);
        buffer.append(':');
        appendPadded(buffer, calendar.get(Calendar.MINUTE), 2);
        buffer.append(':');
        appendPadded(buffer, calendar.get(Calendar.SECOND), 2);
        buffer.append(' ');
        buffer.append(formatTimezoneOffset(calendar.getTimeZone().getRawOffset()));
        return buffer.toString();
    }
    
    /**
     * Turns a millisecond offset into a sign and four digits, with zero written as '+'. Example:
     * -18000000 gives "-0500". 19800000 gives hours 5 and minutes 330 % 60 = 30, so "+0530".
     */
    private static final String formatTimezoneOffset(final int offset) {
        final StringBuffer buffer = new StringBuffer();
        if (offset >= 0) {
            buffer.append('+');
        }
        else {
            buffer.append('-');
        }
        final int absOffset = Math.abs(offset);
        appendPadded(buffer, (int)(absOffset / 3600000L), 2);
        appendPadded(buffer, (int)(absOffset / 60000L) % 60, 2);
        return buffer.toString();
    }
    
    /**
     * Left-pads value with zeros up to width digits; longer numbers are written in full. Example:
     * 7 with width 2 gives "07".
     */
    private static void appendPadded(final StringBuffer buffer, final int value, final int width) {
        final String digits = Integer.toString(value);
        for (int pad = 0; pad < width - digits.length(); ++pad) {
            buffer.append('0');
        }
        buffer.append(digits);
    }
    
    static {
        iconColorsA = new int[] { 11522029, 16777215 };
        iconColorsB = new int[] { 12636125, 16777215 };
        iconColorsC = new int[] { 208060637, 16777215 };
        // Folder names used both as retained icons in loadAccounts and as icon sources in
        // loadImages.
        iconFolders = new String[] { "db", "wm", "icons", "anim", "notif", "db_tab", "s_icon", "n_icon", "folder" };
        // Image names handed to MailTextHelper.setIconSources by loadImages.
        imageNames = new String[] { "app", "about", "dlg", "icons_prov", "op_logo", "bg", "ud", "sfk_bg", "sfk_option_key", "rsa_logo", "tab", "popup_menu", "cb_rb", "add_account", "case_sensitive", "tips_icon", "tips_text", "tips_prog", "newmail", "op_logo_about", "op_logo", "other_prov", "about_msn", "tips_text_yahoo", "about_other_lang", "dynamic_Image", "collapse", "expand", "arrows", "shortcuts" };
        // Retained by MailTextHelper together with iconFolders, set up in loadAccounts.
        skinImageNames = new String[] { "sfk_bg", "sfk_option_key", "tab" };
        EmailAccounts.cycleIconBase = 1118304;
        // Left null so initDateNames fetches the localized names on first use.
        EmailAccounts.monthNames = null;
        EmailAccounts.dayNames = null;
        // 28 rows, one for each code 0 to 27 accepted by getProviderRules.
        ruleTable = new short[][] { { 0, -23, 3, 2, 5 }, { 0, -23, 3, 5, 2, 6 }, { 0, -23, 5, 3, 2, 6 }, { 0, -23, 3, 2, 5, 6 },
                { 0, -23, 3, 5, 2, 6 }, { 0, -23, 3, 5, 2, 6 }, { 0, -23, 3, 5, 2, 6 }, { 0, -23, 3, 2, 5 }, { 0, -23, 3, 2, 6 },
                { 0, -23, 3, 5, 2, 6 }, { 0, -23, 3, 5, 2, 6 }, { 0, -23, 3, 5, 2, 6 }, { 0, -23, 3, 5, 2, 6 },
                { 0, -23, 3, 5, 2, 6 }, { 0, -23, 3, 5, 2, 6 }, { 0, -23, 3, 5, 2, 6 }, { 0, -23, 3, 5, 2, 6 },
                { 0, -23, 3, 5, 2, 6 }, { 0, -23, 3, 5, 2, 6 }, { 0, -23, 3, 5, 2, 6 }, { 0, -23, 3, 5, 2, 6 },
                { 0, -23, 3, 5, 2, 6 }, { 0, -23, 3, 5, 2, 6 }, { 0, -23, 3, 5, 2, 6 }, { 0, -23, 3, 5, 2, 6 },
                { 0, -23, 3, 5, 2, 6 }, { 0, -23, 3, 5, 2, 6 }, { 0, -23, 3, 5, 2, 6 } };
    }
}
