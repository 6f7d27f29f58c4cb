// Stand-in for the device's media provider (authority "media"), used by the start and the tests,
// where no real one exists. It serves, from the files found under
// Environment.getExternalStorageDirectory() at each call (folders whose name starts with '.'
// skipped, as are hidden files):
//  - query on content://media/external/images/media and .../video/media (and on one item,
//    .../media/<id>): the columns _id, title, mime_type, latitude, longitude, datetaken,
//    date_added, date_modified, _data, orientation, duration, bucket_id, bucket_display_name;
//    the query parameter distinct=true; sort orders "COL [ASC|DESC]" and "upper(COL) [ASC|DESC]",
//    comma-separated, stable, over rows in path order; the selection "_id=?".
//  - delete of an item uri (or a table uri with "_id=?"): removes the file from disk, as a
//    device does (a whole-table delete is refused).
//  - getType/openFile of an image item, which is what ContentResolver.loadThumbnail and so
//    MediaStore.Images.Thumbnails.getThumbnail read (through openTypedAssetFile("image/*")).
// It cannot make video thumbnails (no frame decoder): getType of a video item is its video type,
// so openTypedAssetFile("image/*") throws FileNotFoundException (openFile refuses it too), and
// MediaStore.Video.Thumbnails.getThumbnail yields null. Orientation and duration are always 0,
// latitude and longitude 0. Ids are handed out per file path and kept for the whole process;
// images and videos share them.
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MediaStoreProvider extends ContentProvider {

    private static final String[] COLUMNS = {"_id", "title", "mime_type", "latitude", "longitude",
            "datetaken", "date_added", "date_modified", "_data", "orientation", "duration",
            "bucket_id", "bucket_display_name"};

    private static final Map<String, Long> ids = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<Object[]> rows = rows(uri, selection, selectionArgs);
        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            rows.sort(comparator(sortOrder)); // List.sort is stable: ties keep path order
        }
        String[] columns = projection != null ? projection : COLUMNS;
        int[] index = new int[columns.length];
        for (int i = 0; i < columns.length; i++) {
            index[i] = column(columns[i]);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        Set<List<Object>> seen = new HashSet<>();
        boolean distinct = "true".equals(uri.getQueryParameter("distinct"));
        for (Object[] row : rows) {
            Object[] out = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                out[i] = row[index[i]];
            }
            if (!distinct || seen.add(Arrays.asList(out))) {
                cursor.addRow(out);
            }
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (itemId(uri) == null && selection == null) {
            throw new IllegalArgumentException("Refusing to delete a whole table: " + uri);
        }
        int count = 0;
        for (Object[] row : rows(uri, selection, selectionArgs)) {
            if (new File((String) row[8]).delete()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        List<Object[]> rows = itemId(uri) != null ? rows(uri, null, null) : List.of();
        return rows.isEmpty() ? null : (String) rows.get(0)[2];
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<Object[]> rows = itemId(uri) != null ? rows(uri, null, null) : List.of();
        if (rows.isEmpty()) {
            throw new FileNotFoundException("No media item " + uri);
        }
        if (!((String) rows.get(0)[2]).startsWith("image/")) {
            throw new FileNotFoundException("No video thumbnails in this stand-in: " + uri);
        }
        // Only mode "r" opens here, while the device's provider also opens items for writing, as
        // in mode "w".
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Read-only stand-in, mode " + mode + ": " + uri);
        }
        return ParcelFileDescriptor.open(new File((String) rows.get(0)[8]),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Insert always throws here, unlike the device's provider, which adds a row and returns
        // its uri.
        throw new UnsupportedOperationException("insert " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Update always throws here, unlike the device's provider, which changes the matching rows
        // and returns their count.
        throw new UnsupportedOperationException("update " + uri);
    }

    /** Rows (all COLUMNS) of the table the uri names, in path order, filtered by id. */
    private static List<Object[]> rows(Uri uri, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3 || !"external".equals(segments.get(0))
                || !"media".equals(segments.get(2))
                || !(segments.get(1).equals("images") || segments.get(1).equals("video"))) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        String prefix = segments.get(1).equals("images") ? "image/" : "video/";
        Long only = itemId(uri);
        if (selection != null) {
            // Only "_id=?" is accepted and any other selection throws, unlike the device's
            // provider, which takes any SQL WHERE clause.
            if (!selection.replace(" ", "").equals("_id=?") || selectionArgs == null
                    || selectionArgs.length != 1) {
                throw new IllegalArgumentException("Unsupported selection " + selection);
            }
            long id = Long.parseLong(selectionArgs[0]);
            if (only != null && only != id) {
                return new ArrayList<>();
            }
            only = id;
        }
        List<File> files = new ArrayList<>();
        File root = Environment.getExternalStorageDirectory();
        if (root != null) {
            scan(root, files);
        }
        files.sort(Comparator.comparing(File::getAbsolutePath));
        List<Object[]> rows = new ArrayList<>();
        for (File file : files) {
            String mime = mimeType(file.getName());
            if (mime == null || !mime.startsWith(prefix)) {
                continue;
            }
            long id = id(file.getAbsolutePath());
            if (only != null && only != id) {
                continue;
            }
            String name = file.getName();
            long modified = file.lastModified();
            File parent = file.getParentFile();
            rows.add(new Object[] {id, name.substring(0, name.lastIndexOf('.')), mime, 0.0, 0.0,
                    modified, modified / 1000, modified / 1000, file.getAbsolutePath(), 0, 0L,
                    (long) parent.getAbsolutePath().toLowerCase().hashCode(), parent.getName()});
        }
        return rows;
    }

    private static void scan(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                scan(child, out);
            } else if (child.isFile()) {
                out.add(child);
            }
        }
    }

    private static synchronized long id(String path) {
        Long id = ids.get(path);
        if (id == null) {
            id = (long) ids.size() + 1;
            ids.put(path, id);
        }
        return id;
    }

    /** The id of an item uri (.../media/<id>), or null for a table uri. */
    private static Long itemId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() == 4 ? Long.valueOf(Long.parseLong(segments.get(3))) : null;
    }

    private static String mimeType(String name) {
        int dot = name.lastIndexOf('.');
        switch (dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT)) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "bmp": return "image/bmp";
            case "mp4": return "video/mp4";
            case "3gp": return "video/3gpp";
            case "mkv": return "video/x-matroska";
            case "webm": return "video/webm";
            default: return null;
        }
    }

    private static int column(String name) {
        int i = Arrays.asList(COLUMNS).indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("no such column: " + name);
        }
        return i;
    }

    /** Parses "COL [ASC|DESC]" and "upper(COL) [ASC|DESC]" terms, comma-separated. */
    private static Comparator<Object[]> comparator(String sortOrder) {
        Comparator<Object[]> result = null;
        for (String term : sortOrder.split(",")) {
            String[] words = term.trim().split("\\s+");
            // Sort terms other than a column or upper(column), with an optional ASC or DESC, throw
            // here; the device's provider takes any SQL ORDER BY clause.
            if (words.length > 2 || (words.length == 2 && !words[1].matches("(?i)ASC|DESC"))) {
                throw new IllegalArgumentException("Unsupported sort order " + sortOrder);
            }
            String key = words[0];
            boolean upper = key.toLowerCase(Locale.ROOT).startsWith("upper(") && key.endsWith(")");
            int col = column(upper ? key.substring(6, key.length() - 1).trim() : key);
            Comparator<Object[]> c = (a, b) -> compare(a[col], b[col], upper);
            if (words.length == 2 && words[1].equalsIgnoreCase("DESC")) {
                c = c.reversed();
            }
            result = result == null ? c : result.thenComparing(c);
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b, boolean upper) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1; // SQLite puts NULL first
        }
        if (upper) {
            return a.toString().toUpperCase(Locale.ROOT).compareTo(b.toString().toUpperCase(Locale.ROOT));
        }
        if (a instanceof Double || b instanceof Double) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Number) {
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return ((Comparable) a).compareTo(b);
    }
}
