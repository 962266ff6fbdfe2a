/*
 * Owns the SQLite database "DCDB", which holds the accounts, pop and favorite tables, and stores
 * and loads email account settings in the accounts table. Each public method opens a writable
 * database, does one query or statement, and closes it again. Exceptions are printed rather than
 * thrown, so a failure shows up as a null result or as no change. The email address and the
 * password are stored encrypted with SimpleCrypto, using a seed read from the default preferences
 * under "seedM". Lookups by address encrypt the given address and compare it with the stored text,
 * so they find a row only when encryption gives the same output for the same address and seed.
 */
package com.dc.android.email;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dc.android.constants._CONSTANTS;
import com.dc.android.util.DBHelper;
import com.dc.android.util.SimpleCrypto;

public class EmailAccountDbHelper extends SQLiteOpenHelper {
    /**
     * Static and shared by all instances, and each constructor call overwrites it. It is used only
     * to reach the default SharedPreferences for the seed.
     */
    private static Context mContext = null;

    /**database name**/
    private static final String DATABASE_NAME="DCDB";

    /**
     * Raising this makes Android call onUpgrade on existing installs, so each increase needs a
     * matching block there.
     */
    public static final int DATABASE_VERSION = 6;

    private static final String ACCOUNTS_TABLE_NAME = "accounts";
    private static final String POP_TABLE_NAME = "pop";
    private static final String FAV_TABLE_NAME = "favorite";

    public EmailAccountDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        EmailAccountDbHelper.mContext = context;

    }

    /**
     * EMAIL holds the encrypted address, and its unique constraint allows one row per address.
     * Every column, ports included, is TEXT.
     */
    private static final String ACCOUNTS_TABLE_CREATE =
        "CREATE TABLE IF NOT EXISTS " + ACCOUNTS_TABLE_NAME + " (" +
        "EMAIL TEXT unique, " +
        "PASSWORD TEXT, " +
        "PROTOCOL TEXT, " +
        "HOST TEXT, "+
        "PORT TEXT, "+
        "SMTPHOST TEXT, "+
        "SMTPPORT TEXT, " +
        "SMTP_PROTOCOL TEXT, " +
        "SSL TEXT);";

    /**
     * None of the methods in this class read or write the pop or favorite tables. They are only
     * created here and in onUpgrade.
     */
    private static final String POP_TABLE_CREATE =
        "CREATE TABLE IF NOT EXISTS " + POP_TABLE_NAME + " (" +
        "SENDER TEXT not null, " +
        "SUBJECT TEXT not null, " +
        "DATE TEXT not null, " +
        "UID TEXT not null unique);";

    private static final String FAV_TABLE_CREATE =
        "CREATE TABLE IF NOT EXISTS " + FAV_TABLE_NAME + " (" +
        "UID TEXT not null unique, " +
        "NAME TEXT not null, " +
        "EMAIL TEXT not null, " +
        "PHONE TEXT not null);";


    /**
     * Runs only when the database file does not exist yet, and creates the current schema
     * directly, so no upgrade step runs for it.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(ACCOUNTS_TABLE_CREATE);
        db.execSQL(POP_TABLE_CREATE);
        db.execSQL(FAV_TABLE_CREATE);
        Log.i("DC", "Created Database");

    }

    /**
     * The steps are cumulative and run in order. An install at version 4 runs both blocks, and one
     * at version 5 runs only the second. CREATE IF NOT EXISTS lets the tables be created again
     * here without error. A statement that throws, for example because its column is already
     * there, is only logged and the remaining steps still run.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV)
    {
        try
        {
            if(oldV < 5) {
                String addSmtpHost = "ALTER TABLE " + ACCOUNTS_TABLE_NAME + " ADD COLUMN SMTPHOST TEXT;";
                String addSmtpPort = "ALTER TABLE " + ACCOUNTS_TABLE_NAME + " ADD COLUMN SMTPPORT TEXT;";
                DBHelper.upgradeStep(db, addSmtpHost);
                DBHelper.upgradeStep(db, addSmtpPort);
                DBHelper.upgradeStep(db, POP_TABLE_CREATE);
                DBHelper.upgradeStep(db, FAV_TABLE_CREATE);
            }
            // Rows already present when this column is added read 'smtps' for SMTP_PROTOCOL.
            if(oldV < 6){
                String addSmtpProtocol = "ALTER TABLE " + ACCOUNTS_TABLE_NAME + " ADD COLUMN SMTP_PROTOCOL TEXT DEFAULT 'smtps';";
                DBHelper.upgradeStep(db, addSmtpProtocol);
            }
        }
        catch (Exception e)
        {
            Log.w("DC", "Database could already be up to date.",e);
        }
    }

    /**
     * An update first deletes the existing row by address, then opens the database again for the
     * insert.
     */
    public void storeEmailSetup(EmailAccount account)
    {
        // An edited account replaces its row, which the unique EMAIL would refuse to insert again.
        if (account.isUpdate())
            deleteEmailAccount(account.getEmail());
        SQLiteDatabase myDB = null;
        try
        {
            myDB = getWritableDatabase();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // Every method reads this same key, because the encrypted address must match the text
            // written here.
            String seed = prefs.getString("seedM",null);

            String sql = "INSERT INTO " + ACCOUNTS_TABLE_NAME + " (EMAIL,PASSWORD,PROTOCOL,HOST,PORT,SSL,SMTPHOST,SMTPPORT,SMTP_PROTOCOL) VALUES (?,?,?,?,?,?,?,?,?);";

            // values are bound as text, the same text the quoted literals stored
            Object[] values = {
                    String.valueOf(SimpleCrypto.encrypt(seed,account.getEmail())),
                    String.valueOf(SimpleCrypto.encrypt(seed,account.getPassword())),
                    String.valueOf(account.getProtocol()),
                    String.valueOf(account.getServer()),
                    String.valueOf(account.getPort()),
                    String.valueOf(account.getSsl()),
                    String.valueOf(account.getSmtpHost()),
                    String.valueOf(account.getSmtpPort()),
                    String.valueOf(account.getSmtProtocol())};

            Log.e("DC", "SQL: "+ sql);
            myDB.execSQL(sql, values);

            // EmailRetriever reads none of the mail already in the account on its first check.
            prefs.edit().putBoolean(account.getEmail() + _CONSTANTS.NEW_SOURCE_NEWACCOUNT, true).commit();

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        Log.d("DC", "EmailAccountDbHelper  NEW ACCOUNT");
        if (myDB != null)
            myDB.close();
    }

    /**
     * Changes only PASSWORD, on the row whose encrypted address matches. If no row matches,
     * nothing changes and no error is raised.
     */
    public void updateEmailPassword(EmailAccount account){
        SQLiteDatabase myDB = null;
        try{
            myDB = getWritableDatabase();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            String seed = prefs.getString("seedM",null);

            String sql = "UPDATE " + ACCOUNTS_TABLE_NAME + " SET PASSWORD = ? WHERE EMAIL = ?;";

            Log.e("DC", "SQL: "+ sql);
            myDB.execSQL(sql, new Object[] {
                    String.valueOf(SimpleCrypto.encrypt(seed, account.getPassword())),
                    String.valueOf(SimpleCrypto.encrypt(seed,account.getEmail()))});
        }catch(Exception e){
            e.printStackTrace();
        }
        Log.d("DC", "EmailAccountDbHelper  updateEmailPassword");
        if (myDB != null)
            myDB.close();
    }

    /**
     * Returns an array with one entry per row, and a zero-length array for an empty table. It
     * returns null only if opening the database or the query throws before the array is created.
     * If decryption throws partway through, the array is still returned, and the entries after the
     * failing row stay null.
     */
    public EmailAccount[] getEmailAccountList()
    {
        EmailAccount[] accounts = null;
        SQLiteDatabase myDB = null;
        Cursor dbResults=null;
        try
        {
            // A writable handle is used even though this only reads, the same as the other
            // methods.
            myDB = getWritableDatabase();
            dbResults = myDB.query(ACCOUNTS_TABLE_NAME, accountsColumns, null, null, null, null,null, null);
            int numaccounts = dbResults.getCount();

            Log.e("DC", "dbResults.getCount(): "+ dbResults.getCount());

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            String seed = prefs.getString("seedM",null);
            Log.e("DC", "getEmailAccountList");

            EmailAccount account;
            int num = 0;

            accounts = new EmailAccount[numaccounts];

            // Column indexes are looked up by name once, so the order in accountsColumns does not
            // matter.
            int emailColumn = dbResults.getColumnIndex( "EMAIL");
            int passColumn = dbResults.getColumnIndex( "PASSWORD");
            int protocolColumn = dbResults.getColumnIndex("PROTOCOL");
            int serverColumn = dbResults.getColumnIndex( "HOST");
            int portColumn = dbResults.getColumnIndex("PORT");
            int sslColumn = dbResults.getColumnIndex("SSL");
            int smtpServerColumn = dbResults.getColumnIndex("SMTPHOST");
            int smtpPortColumn = dbResults.getColumnIndex("SMTPPORT");
            int smtProtocolColumn = dbResults.getColumnIndex("SMTP_PROTOCOL");

            while(dbResults.moveToNext())
            {
                Log.e("DC", "dbResults loop "+ num);
                account = new EmailAccount();
                account.setEmail(SimpleCrypto.decrypt(seed, dbResults.getString(emailColumn)));
                account.setPassword(SimpleCrypto.decrypt(seed, dbResults.getString(passColumn)));
                account.setProtocol(dbResults.getString(protocolColumn));
                account.setSsl(dbResults.getString(sslColumn));
                account.setServer(dbResults.getString(serverColumn));
                account.setPort(dbResults.getString(portColumn));
                account.setSmtpHost(dbResults.getString(smtpServerColumn));
                account.setSmtpPort(dbResults.getString(smtpPortColumn));
                account.setSmtProtocol(dbResults.getString(smtProtocolColumn));
                accounts[num++] = account;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {

            if(dbResults !=null)
                dbResults.close();
            if (myDB !=null)
                myDB.close();
        }
        return accounts;
    }
    /**
     * The projection shared by both queries. It must list every column that the loops look up by
     * name.
     */
    private static String[] accountsColumns = {
        "EMAIL",
        "PASSWORD",
        "PROTOCOL",
        "HOST",
        "PORT",
        "SSL",
        "SMTPHOST",
        "SMTPPORT",
        "SMTP_PROTOCOL"};
    /**
     * Returns null when no row matches or when an error occurs. The unique EMAIL column allows at
     * most one match.
     */
    public EmailAccount getEmailAccount(String email)
    {
        EmailAccount account = null;
        SQLiteDatabase myDB = null;
        Cursor dbResults=null;
        try
        {
            myDB = getWritableDatabase();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            String seed = prefs.getString("seedM",null);

            Log.e("DC", "getEmailAccount");
            // The caller passes the plain address, and it is encrypted here so it can be compared
            // with the stored text.
            String[] emailAccount = {SimpleCrypto.encrypt(seed,email)};
            dbResults = myDB.query(ACCOUNTS_TABLE_NAME, accountsColumns, "EMAIL=?", emailAccount, null, null, null, null);
            Log.e("DC", "dbResults.getCount(): "+ dbResults.getCount());
            int emailColumn = dbResults.getColumnIndex( "EMAIL");
            int passColumn = dbResults.getColumnIndex( "PASSWORD");
            int protocolColumn = dbResults.getColumnIndex("PROTOCOL");
            int serverColumn = dbResults.getColumnIndex( "HOST");
            int portColumn = dbResults.getColumnIndex("PORT");
            int sslColumn = dbResults.getColumnIndex("SSL");
            int smtpServerColumn = dbResults.getColumnIndex("SMTPHOST");
            int smtpPortColumn = dbResults.getColumnIndex("SMTPPORT");
            int smtProtocolColumn = dbResults.getColumnIndex("SMTP_PROTOCOL");

            if(dbResults.moveToFirst())
            {
                account = new EmailAccount();
                account.setEmail(SimpleCrypto.decrypt(seed, dbResults.getString(emailColumn)));
                account.setPassword(SimpleCrypto.decrypt(seed, dbResults.getString(passColumn)));
                account.setProtocol(dbResults.getString(protocolColumn));
                account.setSsl(dbResults.getString(sslColumn));
                account.setServer(dbResults.getString(serverColumn));
                account.setPort(dbResults.getString(portColumn));
                account.setSmtpHost(dbResults.getString(smtpServerColumn));
                account.setSmtpPort(dbResults.getString(smtpPortColumn));
                account.setSmtProtocol(dbResults.getString(smtProtocolColumn));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {

            if(dbResults !=null)
                dbResults.close();
            if (myDB !=null)
                myDB.close();
        }
        return account;
    }

    public void deleteEmailAccount(String email)
    {
        SQLiteDatabase myDB = null;
        try
        {
            myDB = getWritableDatabase();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            String seed = prefs.getString("seedM",null);
            // SQLite column names are case-insensitive, so "email" matches the EMAIL column.
            myDB.delete(ACCOUNTS_TABLE_NAME, "email=?", new String[] {SimpleCrypto.encrypt(seed,email)});
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally{
            if(myDB != null)
                myDB.close();
        }
    }

}
