/*
 * Static helpers with no state kept between calls: a network check, removal of cached track files,
 * a free-space query, a storage-permission request, string slicing, date parsing, a readable
 * device name, a cover file path and a bounded random number. getDeviceName is package-private and
 * supplies the device model that DBHandler writes into its play log.
 */
package lt.zalvanor.cherrymusicplayer.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class Functions {

    /** Patikrina, ar įrenginys yra prisijungęs prie interneto */
    public static boolean isNetworkAvailable(Context ctx) {

        ConnectivityManager connectivityManager = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Offline in both cases: when there is no ConnectivityManager, and when there is no active
        // network or the active one is not connected.
        if (connectivityManager == null) return false;

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return (activeNetworkInfo != null) && activeNetworkInfo.isConnected();
    }

    /** Isvalo cache direktorija nuo .mp3 ir .downloading failu */
    public static void clearTrackFilesFromCache(Context context) {
        File[] files = context.getApplicationContext().getCacheDir().listFiles();
        // Only files directly in the cache directory are checked; subfolders are not walked, and a
        // null listing is skipped.
        if (files != null) for (File trackFile : files) {
            // Partial .downloading files are removed along with .mp3 files; a failed delete is
            // only logged, and the loop goes on.
            if (trackFile.getName().endsWith(".mp3") || trackFile.getName().endsWith(".downloading")) {
                boolean failed = !trackFile.delete();
                if (failed) Log.v("FILE-DELETE", "Nepavyko istrinti failo - " + trackFile.getAbsolutePath());
            }
        }
    }

    /** Grąžina laisvos vietos išorinėje atmintyje baitais */
    public static long getAvailableSpaceInBytes() {
        StatFs _stat_fs = new StatFs(Environment.getExternalStorageDirectory().getPath());

        // Both factors are widened to long before they are multiplied: 1,000,000 blocks of 4096
        // bytes gives 4,096,000,000, which is beyond int's 2,147,483,647.
        return (long) _stat_fs.getAvailableBlocks() * (long) _stat_fs.getBlockSize();
    }

    /** Patikrina ar rasymo i SD kortele teises jau yra suteiktos, jei ne - jų paprašo */
    public static boolean isStoragePermissionGranted(Activity activity) {
        // Jei Android versija Marshmallow ar naujesne
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Teises suteiktos
                return true;
            } else {
                // Returns false right after asking; the user's answer arrives later through the
                // activity's permission callback with request code 1.
                ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        // Senesnese versijose teises jau suteiktos
        else {return true;}
    }

    /** Tarp kokiu reiksmiu yra nurodyta text reiksme */
    @SuppressWarnings("SameParameterValue")
    public static String between(String value, String a, String b) {
        // Return a substring between the two strings.
        int posA = value.indexOf(a);
        if (posA == -1) {
            return "";
        }
        int posB = value.lastIndexOf(b);
        if (posB == -1) {
            return "";
        }
        // With value "x[ab]y]", a "[" and b "]": posA is 1, posB is 6 because b is matched at its
        // last occurrence, adjustedPosA is 2, so the result is "ab]y"; if a ends at or after posB,
        // "" is returned.
        int adjustedPosA = posA + a.length();
        if (adjustedPosA >= posB) {
            return "";
        }
        return value.substring(adjustedPosA, posB);
    }

    /** Paverčia "yyyy-MM-dd HH:mm:ss" datą į milisekundes, klaidos atveju -1 */
    public static long getTimeInMilliSeconds(String date) {
        // Parsing uses the device's default time zone, so the same text can give different
        // millisecond values on devices in different zones; -1 means the text did not parse.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        long timeInMilliseconds = -1;
        try {
            Date mDate = sdf.parse(date);
            timeInMilliseconds = mDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return timeInMilliseconds;
    }

    /** Grąžina įrenginio pavadinimą (gamintojas ir modelis) */
    static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // startsWith is case-sensitive: manufacturer "maker" with model "X1" gives "Maker X1",
        // while model "maker X1" is returned alone as "Maker X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /** Padidina kiekvieno žodžio pirmą raidę. */
    private static String capitalize(String value) {

        // Null or empty input is returned unchanged.
        if (TextUtils.isEmpty(value)) {return value;}

        char[] arr = value.toCharArray();
        boolean capitalizeNext = true;

        String phrase = "";
        for (char c : arr) {
            // Only a letter clears the flag, so digits before a word keep it set: "1st big box"
            // becomes "1St Big Box".
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }

        return phrase;
    }

    /** Grąžina viršelio failą, prieš tai sukūrus direktorijas ir .nomedia failą */
    public static File getCoverImageFile(int playlist_id) {

        // Viršelių direktorija
        File folder = new File(Environment.getExternalStorageDirectory().getPath() + File.separator +
                "cherrymusicplayer" + File.separator + "covers");
        // .nomedia failas direktorijoje
        File file = new File( folder.getAbsolutePath() + File.separator + ".nomedia");

        // The folder and the .nomedia file are created on each call if they are absent; the
        // returned playlist_id.jpg file is only a path and is not created here.
        if (folder.mkdirs()) System.out.println("CM DEBUG: Pavyko sukurti direktorijas cover albumui");
        if (!file.exists()){
            try {
                if (!file.createNewFile()) System.out.println("CM DEBUG: Nepavyko sukurti .nomedia failo cover albumui");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Grąžina viršelio failą
        return new File(folder.getAbsolutePath() + File.separator + playlist_id + ".jpg");
    }

    public static int random(int min,int max){
        // Both ends are inclusive: random(1, 3) gives a range of 3, nextInt yields 0 to 2, and the
        // result is 1 to 3; if max is below min the range is zero or negative, and nextInt throws
        // IllegalArgumentException.
        Random rn = new Random();
        int range = max - min + 1;
        return rn.nextInt(range) + min;
    }

}
