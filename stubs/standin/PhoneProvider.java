// Stand-in for the phone's own SMS, MMS-SMS and contacts providers (authorities sms, mms-sms and
// com.android.contacts), which the JVM host lacks: one SQLite database that a run registers under
// each authority. Inserting into content://sms files the message in its conversation, as the
// platform does; inserting into content://com.android.contacts/data/phones or data/emails adds a
// number or an e-mail address (data1, with its own label data4) to the contact of that display_name.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Serves SMS, conversation and contact URIs from one SQLite database. table maps each URI to a
 * table or view, and query, insert, update and delete all go through it. Inserts into sms,
 * data/phones and data/emails first create the conversation or contact they belong to.
 */
public class PhoneProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "standin-phone.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, normalized TEXT UNIQUE)");
                db.execSQL("CREATE TABLE thread_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, recipient_ids TEXT UNIQUE)");
                // Conversation ids count apart from address ids, as on a device.
                db.execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES ('thread_ids', 100)");
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, body TEXT,"
                        + " date INTEGER, read INTEGER DEFAULT 0, type INTEGER DEFAULT 1)");
                // A conversation shows its newest message; it is read when all its messages are.
                db.execSQL("CREATE VIEW threads AS SELECT t._id AS _id, t.recipient_ids AS recipient_ids, m.date AS date,"
                        + " m.body AS snippet, (SELECT MIN(read) FROM sms WHERE thread_id = t._id) AS read, 0 AS type,"
                        + " (SELECT COUNT(*) FROM sms WHERE thread_id = t._id) AS message_count FROM thread_ids t"
                        + " JOIN sms m ON m._id = (SELECT _id FROM sms WHERE thread_id = t._id ORDER BY date DESC, _id DESC LIMIT 1)");
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, photo_uri TEXT)");
                db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, number TEXT, normalized TEXT)");
                db.execSQL("CREATE VIEW phone_data AS SELECT p._id AS _id, p._id AS data_id, p.contact_id AS contact_id,"
                        + " c.display_name AS display_name, p.number AS data1, c.photo_uri AS photo_uri, p.normalized AS normalized"
                        + " FROM phones p JOIN contacts c ON c._id = p.contact_id");
                db.execSQL("CREATE VIEW phone_lookup AS SELECT c._id AS _id, p._id AS data_id, c.display_name AS display_name,"
                        + " p.number AS number, c.photo_uri AS photo_uri, p.normalized AS normalized"
                        + " FROM phones p JOIN contacts c ON c._id = p.contact_id");
                db.execSQL("CREATE TABLE emails (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, address TEXT, label TEXT)");
                db.execSQL("CREATE VIEW email_data AS SELECT e._id AS _id, e.contact_id AS contact_id, c.display_name AS display_name,"
                        + " e.address AS data1, e.label AS data4, NULL AS data15 FROM emails e JOIN contacts c ON c._id = e.contact_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Digits only, with a leading + kept: "+1 (555) 010-0" gives "+15550100". */
    static String normalize(String number) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (Character.isDigit(c) || (c == '+' && digits.length() == 0)) digits.append(c);
        }
        return digits.length() > 0 ? digits.toString() : number;
    }

    private static String table(Uri uri) {
        List<String> path = uri.getPathSegments();
        String first = path.isEmpty() ? "" : path.get(0);
        switch (uri.getAuthority() + "/" + first) {
            case "sms/":
                return "sms";
            // Conversations here hold SMS only, where the platform view also counts MMS.
            case "mms-sms/conversations":
                return "threads";
            case "mms-sms/canonical-addresses":
                return "canonical_addresses";
            case "com.android.contacts/phone_lookup":
                return "phone_lookup";
            case "com.android.contacts/contacts":
                return "contacts";
            case "com.android.contacts/data":
                return path.size() > 1 && "emails".equals(path.get(1)) ? "email_data" : "phone_data";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** The sort order goes to ORDER BY as it is, so a trailing LIMIT works as on the device. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        List<String> args = new ArrayList<>();
        if ("phone_lookup".equals(table)) {
            // Numbers match when equal, or when both have 7 or more digits and the last 7 agree.
            String number = normalize(uri.getLastPathSegment());
            selection = "(normalized = ? OR (length(normalized) >= 7 AND length(?) >= 7 AND substr(normalized, -7) = substr(?, -7)))"
                    + (selection != null ? " AND (" + selection + ")" : "");
            args.addAll(Arrays.asList(number, number, number));
        }
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        Cursor cursor = helper.getReadableDatabase().query(table, projection, selection,
                args.toArray(new String[0]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = table(uri);
        long id;
        if ("sms".equals(table)) {
            values = new ContentValues(values);
            if (!values.containsKey("thread_id")) values.put("thread_id", threadId(db, values.getAsString("address")));
            if (!values.containsKey("date")) values.put("date", System.currentTimeMillis());
            id = db.insertOrThrow("sms", null, values);
        } else if ("phone_data".equals(table)) {
            ContentValues phone = new ContentValues();
            // The platform's Data rows need a raw_contact_id and mimetype. Here display_name alone
            // picks or creates the contact.
            phone.put("contact_id", contactId(db, values));
            phone.put("number", values.getAsString("data1"));
            phone.put("normalized", normalize(values.getAsString("data1")));
            id = db.insertOrThrow("phones", null, phone);
        } else if ("email_data".equals(table)) {
            ContentValues email = new ContentValues();
            email.put("contact_id", contactId(db, values));
            email.put("address", values.getAsString("data1"));
            email.put("label", values.getAsString("data4"));
            id = db.insertOrThrow("emails", null, email);
        } else {
            throw new UnsupportedOperationException("Read-only URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    /** The contact with this display name, made on first use with the photo given. */
    private static long contactId(SQLiteDatabase db, ContentValues values) {
        String name = values.getAsString("display_name");
        try (Cursor c = db.rawQuery("SELECT _id FROM contacts WHERE display_name = ?", new String[]{name})) {
            if (c.moveToFirst()) return c.getLong(0);
        }
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("photo_uri", values.getAsString("photo_uri"));
        return db.insertOrThrow("contacts", null, contact);
    }

    /** The conversation with this one recipient, made on first use. */
    private static long threadId(SQLiteDatabase db, String address) {
        ContentValues canonical = new ContentValues();
        canonical.put("address", address);
        canonical.put("normalized", normalize(address));
        db.insertWithOnConflict("canonical_addresses", null, canonical, SQLiteDatabase.CONFLICT_IGNORE);
        String recipientId = firstLong(db, "SELECT _id FROM canonical_addresses WHERE normalized = ?", normalize(address));
        ContentValues thread = new ContentValues();
        thread.put("recipient_ids", recipientId);
        db.insertWithOnConflict("thread_ids", null, thread, SQLiteDatabase.CONFLICT_IGNORE);
        return Long.parseLong(firstLong(db, "SELECT _id FROM thread_ids WHERE recipient_ids = ?", recipientId));
    }

    private static String firstLong(SQLiteDatabase db, String sql, String arg) {
        try (Cursor c = db.rawQuery(sql, new String[]{arg})) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Always null, where the platform providers return MIME types for their URIs.
        return null;
    }
}
