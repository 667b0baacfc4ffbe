/*
 * Maps file-system paths such as /storage/ABCD-1234/DCIM onto Storage Access Framework tree
 * documents of the external storage provider. It also lists storage volumes and tells whether a
 * path lies on removable storage. Paths are split on the separator, so index 2 names the volume
 * and the later segments are folders. When that segment lacks the XXXX-XXXX ID shape, the ID that
 * saveUUID stored under VID plus the segment in the default SharedPreferences is used instead.
 * buildTreeUri is the shared resolver: the file helpers get a path's parent directory from it,
 * then find, delete or create the named child.
 */
package jp.valmevia.cutoutcamera.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SAFUtil {
    /**
     * This is the authority of the platform's external storage documents provider, and every tree
     * Uri built in this class uses it.
     */
    private static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * These are the percent-encoded ':' and '/'. Only buildTreeUri2 uses them, because it
     * assembles its Uri as text.
     */
    private static final String URL_COLON = "%3A";
    private static final String URL_SLASH = "%2F";
    /**
     * This is the prefix of the preference keys that map a storage name to its volume ID.
     */
    private static final String KEY_VOLUME_ID = "VID";

    // 指定したパスが書き込めるように、その階層までのディレクトリを自動で作る
    // ex.) /storage/XXXX-XXXX/test1/test2 が空ディレクトリだったとき、
    // test1, test2ディレクトリを自動で作る
    // つまりtest2ディレクトリが作れるようになる
    public static boolean makePath(Context context, String destPath) {
        boolean isSuccess = false;

        // DocumentsContract tree Uris need API 21, so older versions always get false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return isSuccess;
        }

        // /storage/ABCD-1234/test1/test2 splits with storage at index 1 and ABCD-1234 at index 2,
        // followed by test1 and test2 as the folders to walk. A path such as /storage has too few
        // parts and fails.
        String[] stringArray = destPath.split(File.separator);
        if (stringArray.length < 3) {
            return isSuccess;
        }

        String[] pathArray = Arrays.copyOfRange(stringArray, 3, stringArray.length);
        String volumeID = stringArray[2];

        // A segment that is not ID-shaped is looked up as a storage name. If nothing is saved
        // under it, the raw segment is used as the volume ID.
        if (!isVolumeID(volumeID)) {
            String storageName = pickStorageName(destPath);
            String vid = loadVolumeID(context, storageName);
            if (vid != null) {
                volumeID = vid;
            }
        }

        // The trailing colon forms the document ID of the volume root, and folder names are
        // appended after it.
        volumeID += ":";

        Uri treeUri;
        treeUri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, volumeID);
        DocumentFile documentFile = DocumentFile.fromTreeUri(context, treeUri);

        // Each segment reuses an existing child or creates one. The walk stops with false at the
        // first level that is unwritable or fails to create, so earlier levels may stay created. A
        // path with no folders, such as /storage/ABCD-1234, walks nothing and returns true.
        for (String name : pathArray) {
            DocumentFile directoryFile = documentFile.findFile(name);
            if (directoryFile == null) {
                if (!documentFile.canWrite()) {
                    return isSuccess;
                }
                documentFile = documentFile.createDirectory(name);
                if (documentFile == null) {
                    return isSuccess;
                }
            } else {
                documentFile = directoryFile;
            }
        }

        isSuccess = true;

        return isSuccess;
    }

    /**
     * Returns the directory at the end of the path. A segment that is missing is reached by
     * building its tree Uri directly, without creating it, so the result may point at nothing.
     */
    public final static DocumentFile buildTreeUri(final Context context, String destPath) {
        DocumentFile returnFile;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            returnFile = null;
        } else {
            // Uses the same split, length check and saved-ID lookup as makePath.
            String[] stringArray = destPath.split(File.separator);
            if (stringArray.length < 3) {
                return null;
            }

            String[] pathArray = Arrays.copyOfRange(stringArray, 3, stringArray.length);

            Uri treeUri = null;
            String volumeID = stringArray[2];

            if (!isVolumeID(volumeID)) {
                String storageName = pickStorageName(destPath);
                String vid = loadVolumeID(context, storageName);
                if (vid != null) {
                    volumeID = vid;
                }
            }
            // The bare ID is kept for the fallback below, before the colon is added.
            String storageID = volumeID;
            volumeID += ":";

            treeUri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, volumeID);
            DocumentFile documentFile = DocumentFile.fromTreeUri(context, treeUri);

            returnFile = null;
            // volumeID grows into the document ID of the current folder. Take
            // /storage/ABCD-1234/DCIM/New with only DCIM present: DCIM is found, giving
            // ABCD-1234:DCIM/, and New is not, so a tree Uri for ABCD-1234:DCIM/New is built and
            // returned.
            for (String name : pathArray) {
                DocumentFile directoryFile = documentFile.findFile(name);
                if (directoryFile != null) {
                    returnFile = directoryFile;
                    documentFile = directoryFile;
                    volumeID = volumeID + name + "/";
                } else {
                    volumeID = volumeID + name;
                    treeUri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, volumeID);
                    documentFile = DocumentFile.fromTreeUri(context, treeUri);
                    returnFile = documentFile;
                    // The slash is added only after the Uri is built, so a built tree's ID has no
                    // trailing slash.
                    volumeID = volumeID + "/";
                }
            }

            // If the path has no segment below the volume, falls back to a tree Uri for the whole
            // path, the volume's root; that Uri may point at nothing.
            if (returnFile == null) {
                volumeID = storageID + ":" + TextUtils.join("/", pathArray);
                treeUri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, volumeID);
                returnFile = DocumentFile.fromTreeUri(context, treeUri);
            }
        }

        return returnFile;
    }

    /**
     * Builds the tree Uri as text, without SharedPreferences or DocumentFile, splitting on a
     * literal slash. For /storage/ABCD-1234/DCIM/Camera, the tree segment is
     * ABCD-1234%3ADCIM%2FCamera. The volume segment is used as it stands, even when it is not
     * ID-shaped.
     */
    public final static Uri buildTreeUri2(String destPath) {
        String[] stringArray = destPath.split("/");
        if (stringArray.length < 3) {
            return null;
        }

        Uri treeUri;
        String url = "content://com.android.externalstorage.documents/tree/";

        url += stringArray[2];
        url += URL_COLON;

        for (int i = 3; i < stringArray.length; i++) {
            url += stringArray[i];
            // No separator follows the last segment, so a path that holds only the volume ends in
            // the encoded colon.
            if (i + 1 < stringArray.length) {
                url += URL_SLASH;
            }
        }
        treeUri = Uri.parse(url);

        return treeUri;
    }

    // 既存の同名ファイルを削除してからJPEGファイルを作る
    public static DocumentFile createJpegFile(Context context, String destPath) {
        // The name's extension gives the MIME type, so photo.jpg yields image/jpeg. The directory
        // is resolved from the parent path through buildTreeUri.
        File file = new File(destPath);
        String name = file.getName();
        String dir = file.getParent();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));

        DocumentFile directory = buildTreeUri(context, dir);
        if (directory == null) {
            return null;
        }

        DocumentFile existFile = directory.findFile(name);
        if (existFile != null) {
            existFile.delete();
        }

        DocumentFile newFile;
        try {
            // Without granted access to the tree, the provider throws SecurityException. That case
            // is reported as null, the same as an unresolved directory.
            newFile = directory.createFile(mimeType, name);
        } catch (SecurityException e) {
            e.printStackTrace();
            newFile = null;
        }

        return newFile;
    }

    // 既存の同名ファイルを削除してからファイルを作る
    public static DocumentFile createFile(Context context, String destPath, String ext) {
        // Follows the same steps as createJpegFile, and the MIME type again comes from the
        // extension in destPath's file name.
        File file = new File(destPath);
        String name = file.getName();
        String dir = file.getParent();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));

        DocumentFile directory = buildTreeUri(context, dir);
        if (directory == null) {
            return null;
        }

        DocumentFile existFile = directory.findFile(name);
        if (existFile != null) {
            existFile.delete();
        }

        DocumentFile newFile;
        try {
            newFile = directory.createFile(mimeType, name);
        } catch (SecurityException e) {
            e.printStackTrace();
            newFile = null;
        }

        return newFile;
    }

    public static boolean deleteFile(Context context, String destPath) {
        boolean isSuccess = false;
        File file = new File(destPath);

        // Returns false when the parent directory cannot be resolved or has no child with that
        // name.
        DocumentFile directory = buildTreeUri(context, file.getParent());
        if (directory == null) {
            return isSuccess;
        }

        DocumentFile documentFile = directory.findFile(file.getName());
        if (documentFile == null) {
            return isSuccess;
        }

        // A file that vanished in the meantime counts as deleted; a failed delete() does not.
        isSuccess = true;
        if (documentFile.exists()) {
            isSuccess = documentFile.delete();
        }

        return isSuccess;
    }

    public final static boolean canWrite(Context context, final String destPath) {
        boolean canWrite = false;

        // Resolves the whole path as a directory, not its parent, so destPath names a folder here.
        // The result is false before API 21 or for paths with fewer than three parts.
        DocumentFile returnFile = buildTreeUri(context, destPath);
        if (returnFile == null) {
            return canWrite;
        }

        canWrite = returnFile.canWrite();

        return canWrite;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private final static boolean isRemovable(String path) {
        boolean isRemovable = false;
        File file = new File(path);

        // On N and later, a path directly under the root, such as /storage, skips the platform
        // check and is reported as not removable.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) && "/".equals(file.getParent())) {
        } else {
            try {
                // This call throws IllegalArgumentException for a path on no known volume. In that
                // case any path outside the primary external storage directory counts as
                // removable.
                isRemovable = Environment.isExternalStorageRemovable(file);
            } catch (Exception e) {
                e.printStackTrace();
                String extTarget = Environment.getExternalStorageDirectory().toString();
                if (!path.startsWith(extTarget)) {
                    isRemovable = true;
                }
            }
        }
        return isRemovable;
    }

    // 指定したパスがsdカードなどのセカンダリストレージ内にあるかどうか
    public final static boolean isExternalStorage(String path) {
        boolean bExternal = false;

        // API 21 and later ask the platform. KitKat only compares the path with the
        // SECONDARY_STORAGE or EXTERNAL_SDCARD_STORAGE variable. Older versions always give false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bExternal = isRemovable(path);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String strExternalStorageName = System.getenv("SECONDARY_STORAGE");
            if (strExternalStorageName == null || strExternalStorageName.length() == 0) {
                strExternalStorageName = System.getenv("EXTERNAL_SDCARD_STORAGE");
                if (strExternalStorageName == null || strExternalStorageName.length() == 0) {
                    bExternal = false;
                } else {
                    bExternal = path.startsWith(strExternalStorageName);
                }
            } else {
                bExternal = path.startsWith(strExternalStorageName);
            }
        }

        return bExternal;
    }

    private static void saveString(Context context, String key, String data) {
        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = spref.edit();
        editor.putString(key, data);
        // commit writes the value before returning, so a following loadString sees it.
        editor.commit();
    }

    private static String loadString(Context context, String key, String defaultValue) {
        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(context);
        String data = spref.getString(key, defaultValue);

        return data;
    }

    public final static boolean isValidStorage(String path) {
        boolean volumeFormat = false;
        // Only the first segment is checked. /storage, /mnt and /removable paths pass, while a
        // relative path such as storage/x fails because index 1 is then x.
        String[] stringArray = path.split(File.separator);
        if (stringArray.length < 2) {
           return volumeFormat;
        }

        String topDir = stringArray[1];

        if ("storage".equals(topDir)) {
            volumeFormat = true;
        } else if ("mnt".equals(topDir)) {
            volumeFormat = true;
        } else if ("removable".equals(topDir)) {
            volumeFormat = true;
        }

        return volumeFormat;
    }

    private static boolean saveVolumeID(Context context, String name, String volumeID) {
        boolean isSerial = false;

        // The primary volume is never stored and gives false. Any other ID is stored under VID
        // plus the name and gives true.
        if ("primary".equals(volumeID)) {
            return isSerial;
        }

        String key = KEY_VOLUME_ID + name;
        saveString(context, key, volumeID);
        isSerial = true;

        return isSerial;
    }

    private static String loadVolumeID(Context context, String name) {
        String key = KEY_VOLUME_ID + name;
        String volumeID = loadString(context, key, null);
        return volumeID;
    }

    /**
     * Turns the ':' into '/' so that a tree path like "/tree/ABCD-1234:" or "/tree/ABCD-1234:DCIM"
     * splits to put the volume ID alone at index 2.
     */
    public static boolean saveUUID(Context context, Uri safUri, String storageName) {
        boolean success = false;
        String path = safUri.getPath().replace(":","/");
        String[] splitPath = path.split("/");
        if (splitPath.length < 3) {
            return success;
        }

        String volumeID = splitPath[2];
        // storageName is a path whose index-2 segment becomes the key. This links that name to the
        // volume ID from the Uri, which makePath and buildTreeUri later look up.
        String name = pickStorageName(storageName);
        success = saveVolumeID(context, name, volumeID);

        return success;
    }

    private static String pickStorageName(String path) {
        String name = null;
        // Returns the same index-2 segment that makePath treats as the volume, or null for a
        // shorter path.
        String[] strArray = path.split(File.separator);

        if (strArray.length < 3) {
            return name;
        }

        name = strArray[2];

        return name;
    }

    public static boolean isContainsVolume(String path) {
        boolean isContain = false;
        String[] strArray = path.split(File.separator);

        if (strArray.length < 3) {
            return isContain;
        }
        String volume = strArray[2];

        // True when the volume segment already has the ID shape, so no saved lookup is needed.
        isContain = isVolumeID(volume);

        return isContain;
    }

    private static boolean isVolumeID(String volumeID) {
        boolean isVolume = false;

        // Only the shape is checked: nine characters split by '-' into two parts of four
        // characters each. ABCD-1234 passes, ABCDE1234 has no dash and fails, and AB-CD-123 fails
        // on its first part. The characters themselves are not checked.
        if (volumeID.length() != 9) {
            return isVolume;
        }

        String[] strArray = volumeID.split("-");
        if (strArray.length < 2) {
            return isVolume;
        }

        if (strArray[0].length() != 4) {
            return isVolume;
        }

        if (strArray[1].length() != 4) {
            return isVolume;
        }

        isVolume = true;

        return isVolume;
    }

    public static List<String> getExternalStorageDirs(Context context) {
        List<String> storageList = new ArrayList<>();

        // Returns one app-specific directory per volume with the primary volume first. Null
        // entries belong to unavailable volumes and are skipped.
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        for (File dir : dirs) {
            if (dir == null || !dir.exists()) {
                continue;
            }
            String path = dir.getAbsolutePath();
            // Cuts the app-specific tail to leave the volume root, so
            // /storage/ABCD-1234/Android/data/pkg/files becomes /storage/ABCD-1234.
            path = path.replaceAll("/Android/data/.*", "");
            storageList.add(path);
        }

        // Before KitKat only the primary volume comes back above, so a secondary one is sought
        // first from environment variables, then from vold.fstab.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            String extStorage1;
            if ((extStorage1 = getExternalStorageFromEnv()) != null) {
                storageList.add(extStorage1);
            } else {
                storageList.addAll(getExternalStorageFromFstab());
            }
        }

        return storageList;
    }

    public static String getExternalStorageFromEnv() {
        String[] envKeys = {
                "SECONDARY_STORAGE",
                "EXTERNAL_SDCARD_STORAGE",
                "EXTERNAL_SD_STORAGE",
                "EXTERNAL_REMOVABLE_SDCARD",
                "EXTERNAL_STORAGE2",
                "SECOND_VOLUME_STORAGE",
        };

        // Returns the first variable in this order that is set and non-empty, or null if none is.
        for (String envKey : envKeys) {
            String envStorage = System.getenv(envKey);
            if (envStorage != null && envStorage.length() > 0) {
                return envStorage;
            }
        }
        return null;
    }

    public static List<String> getExternalStorageFromFstab() {
        String strFstab = "";
        File fstab = new File("/system/etc/vold.fstab");

        // A missing file gives an empty list. If the file disappears before it is opened, the
        // FileNotFoundException is rethrown as unchecked.
        if (!fstab.exists()) {
            return new ArrayList<>();
        }

        try {
            FileInputStream fstabInputStream = new FileInputStream(fstab);
            Scanner fstabScanner = new Scanner(fstabInputStream);
            // The file is joined into one string, one line per read, so that a single regex scan
            // covers it.
            while (fstabScanner.hasNext()) {
                strFstab += fstabScanner.nextLine() + System.getProperty("line.separator");
            }
            fstabScanner.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        return parseFstab(strFstab);
    }

    private static List<String> parseFstab(String fstab) {
        List<String> results = new ArrayList<>();
        String regex, mountPoint;
        Pattern LINE_BEGINS_WITH_DEV;

        // Captures the third field of a mount line when it starts with '/'. For example, dev_mount
        // sdcard /mnt/sdcard auto yields /mnt/sdcard.
        regex = ".*_mount\\s+\\S+\\s+(/\\S+)";
        LINE_BEGINS_WITH_DEV = Pattern.compile(regex);
        Matcher regexMatcher = LINE_BEGINS_WITH_DEV.matcher(fstab);

        while (regexMatcher.find()) {
            mountPoint = regexMatcher.group(1);
            results.add(mountPoint);
        }
        return results;
    }
}
