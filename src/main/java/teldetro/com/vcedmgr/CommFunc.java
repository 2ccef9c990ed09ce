/*
 * Static helpers for the app's storage and device chores. They format and parse yyyy-MM-dd dates,
 * scale and save photos as JPEG files, and create, zip, unzip and delete the data folders. They
 * also pick reminder lead times and switch the UI language. Every file path is built from
 * PrefMgr.system_app_folder_path or PrefMgr.user_app_folder_path, and createAppFolder can change
 * the system path, so it runs before the other file helpers. The temp-image methods share the
 * static temp_image name: getTempImageUri sets it, and getTempImage and getTempImagePath then read
 * it.
 */
package teldetro.com.vcedmgr;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class CommFunc {

    /**
     * Timestamp name of the last camera capture file. It is set by getTempImageUri and is null
     * until that method has run.
     */
    private static String temp_image;

    public static String date2Str(Date date){

        // A null date gives the literal text "Invalid Date" instead of throwing.
        if(date == null) return "Invalid Date";

        SimpleDateFormat format_result = new SimpleDateFormat("yyyy-MM-dd");
        return format_result.format(date);
    }

    public static Date Str2Date(String date_str){

        // An absent or empty string yields the current time, not null.
        if (date_str == null || date_str.isEmpty()) return new Date(); // return current date

        // Starts as the current time, so a string that fails to parse also returns "now" after the
        // stack trace is printed.
        Date date = new Date();
        SimpleDateFormat format_result = new SimpleDateFormat("yyyy-MM-dd");
        try {
            date = format_result.parse(date_str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /* Resize the image and save to the file system */
    public static String saveImage(ImageView image_view, List<ImageView> image_list, List<String> image_path_list){
        String filename = null;

        // image_list and image_path_list are parallel lists. If this view was saved before, the
        // name stored at its index is returned and no second file is written.
        if(image_list != null && image_path_list != null){ // if image had been saved then return current filename
            if(image_list.contains(image_view)){
                return (image_path_list.get(image_list.indexOf(image_view)));
            }
        }

        // The drawable must be a Glide bitmap drawable or the cast throws. The image is scaled to
        // a width of 600 with its aspect ratio kept. For example, 1200x900 gives a ratio of
        // 1200/600 = 2.0 and a height of 900/2 = 450.
        Bitmap b = ((GlideBitmapDrawable)image_view.getDrawable().getCurrent()).getBitmap();
        // Get original image's size
        int origWidth = b.getWidth();

        // Decide what size we want to scale the image to (fixed width)
        int destWidth = 600;

        // Calculate the correct height to preserve the aspect ratio
        int destHeight = (int)(b.getHeight() / ((float)origWidth / destWidth));

        // Creates a new bitmap at the  destination size
        Bitmap bNew = Bitmap.createScaledBitmap(b, destWidth, destHeight, false);

        File outFile;
        FileOutputStream stream;

        // mkdirs does nothing when the folder already exists.
        File dstDir = new File(PrefMgr.system_app_folder_path + "/vcedmgr/image");
        dstDir.mkdirs();

        // The name is the current epoch milliseconds plus ".jpg", so two saves in the same
        // millisecond would produce the same name.
        filename = String.format("%d.jpg", System.currentTimeMillis());
        outFile = new File(dstDir,filename);

        try {
            stream = new FileOutputStream(outFile);
            bNew.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            stream.flush();
            stream.close();
        } catch (FileNotFoundException e) {
            // On any write failure null is returned, so callers get either a file name or null.
            filename = null;
            e.printStackTrace();
        } catch (IOException e) {
            filename = null;
            e.printStackTrace();
        }

        // Only the bare file name is returned, not the full path. Callers rebuild the path from
        // the image folder.
        return filename;
    }

    /* Create application folder when app start. */
    public static void createAppFolder(){

        // Existing account data in the user folder takes priority. If accounts are already loaded,
        // the app switches to that folder and creates nothing.
        File user_app_folder = new File(PrefMgr.user_app_folder_path + "/vcedmgr/image/");
        if(user_app_folder.exists()){
            // Reads AccountMgr, so the account list must be loaded before this is called.
            if(AccountMgr.getAccountList().size() != 0){
                PrefMgr.system_app_folder_path = PrefMgr.user_app_folder_path; // if got data, set the app folder path to user misc folder
                return;
            }
            // A user image folder with no accounts to go with it is removed, and the system folder
            // is used instead.
            deleteFolder(user_app_folder); // if got no data, delete the image folder from user misc folder
        }

        File system_image_folder = new File(PrefMgr.system_app_folder_path + "/vcedmgr/image/");
        system_image_folder.mkdirs();

        //create app folder at shared dir for import/export
        File shared_app_folder = new File(PrefMgr.user_app_folder_path + "/vcedmgr/");
        // The user-side vcedmgr folder receives exported .edlz archives.
        shared_app_folder.mkdirs();
    }

    /**
     * Only "en" and "zh" are mapped. Any other language falls back to index 0.
     */
    public static int getSpinnerIndexFromLocale(String locale){

        int index = 0;

        if(locale.equals("en")) index = 0;
        else if(locale.equals("zh")) index = 1;

        return index;
    }

    /**
     * The inverse of getSpinnerIndexFromLocale. Indexes other than 0 and 1 yield "en".
     */
    public static String getLocaleFromSpinnerIndex(int index){

        String locale = "en";

        switch (index){
            case 0:
                locale = "en";
                break;
            case 1:
                locale = "zh";
                break;
        }

        return locale;
    }

    /* Zip the files of srcDir together with srcFile, then delete srcFile */
    public static boolean zipFileAtPath(String srcFile, final String srcDir, String zipFilePath) {

        final int BUFFER = 2048;

        File sourceFile = new File(srcDir);
        try {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(zipFilePath);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            // Entry names are cut after srcDir's parent path. For a parent of ".../vcedmgr", the
            // file ".../vcedmgr/image/1.jpg" becomes the entry "/image/1.jpg", which unzip later
            // restores under the vcedmgr folder.
            zipSubFolder(out, sourceFile, sourceFile.getParent().length());

            byte data[] = new byte[BUFFER];
            FileInputStream fi = new FileInputStream(srcFile);
            origin = new BufferedInputStream(fi, BUFFER);

            // The single file is stored at the archive root under its last path segment, e.g.
            // "backup.edl".
            ZipEntry entry = new ZipEntry(getLastPathComponent(srcFile));
            out.putNextEntry(entry);
            int count;

            while ((count = origin.read(data, 0, BUFFER)) != -1) {
                out.write(data, 0, count);
            }
            origin.close();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // srcFile is deleted only after the archive is fully written. On any exception, false is
        // returned and the file is kept.
        File file = new File(srcFile);
        if (file.exists())
            file.delete(); // just delete copied file
        return true;
    }

    /**
     * Recurses into subfolders so every regular file under folder gets an entry. All names are cut
     * by the same base length, which keeps the folder structure inside the archive.
     */
    private static void zipSubFolder(ZipOutputStream out, File folder,
                                     int basePathLength) throws IOException {

        final int BUFFER = 2048;

        // If folder does not exist the listing is null and iterating it throws. zipFileAtPath
        // catches that and returns false.
        File[] fileList = folder.listFiles();
        BufferedInputStream origin = null;
        for (File file : fileList) {
            if (file.isDirectory()) {
                zipSubFolder(out, file, basePathLength);
            }
            else {
                String unmodifiedFilePath = file.getPath();
                String relativePath = unmodifiedFilePath
                        .substring(basePathLength);
                FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                origin = new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(relativePath);
                out.putNextEntry(entry);
                int count;
                byte data[] = new byte[BUFFER];
                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
        }
    }

    /**
     * Returns the text after the last "/", e.g. "a/b/c.edl" gives "c.edl". A path made only of
     * slashes splits into no segments and gives "".
     */
    private static String getLastPathComponent(String filePath) {
        String segments[] = filePath.split("/");
        if (segments.length == 0)
            return "";
        return segments[segments.length - 1];
    }

    /**
     * The destination must already exist as a directory, or false is returned, as it is when the
     * archive cannot be read to its end. Entry names are appended to folder as text, so folder
     * must end with a separator.
     */
    public static boolean unzip(File fileZip,String folder){
        File destDir = new File(folder);
        if(!fileZip.exists()) return false;
        if(destDir.exists()){
            if(!destDir.isDirectory()) return false;
        }else
            return false;

        try {
            FileInputStream fis = new FileInputStream(fileZip);
            ZipInputStream zis = new ZipInputStream(fis);
            ZipEntry ze = null;

            byte[] buffer = new byte[2048];
            while ((ze = zis.getNextEntry()) != null) {

                // Nothing is created for directory entries. Folders come into being through the
                // mkdirs call for each file entry below.
                if(ze.isDirectory()){
                    dirChecker(ze.getName());
                }else{
                    File f = new File(folder  + ze.getName());

                    // skip entries that would be written outside the destination folder
                    if(!f.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)){
                        continue;
                    }

                    // Creates any intermediate folders an entry name implies, such as image/ for
                    // "/image/1.jpg".
                    f.getParentFile().mkdirs();
                    FileOutputStream fout = new FileOutputStream(f);

                    for (int c = zis.read(buffer, 0, buffer.length); c != -1; c = zis.read(buffer, 0, buffer.length)) {
                        fout.write(buffer, 0, c);
                    }

                    // Closing the entry moves the stream to the next one. The whole entry has been
                    // copied by the loop above.
                    zis.closeEntry();
                    fout.close();
                }
            }
            zis.close();
            // true is reached only after every entry has been read without an exception.
            return true;
        }
        catch(Exception e) {
            System.out.println(e);
        }

        return false;
    }

    private static void dirChecker(String dir) {
        File directory = new File(dir);
    }

    /* delete folder and sub folders */
    public static boolean deleteFolder(File path){
        try    {
            // File.delete removes only empty directories, so children are deleted first, depth
            // first.
            if( path.isDirectory() )    {
                File[] children = path.listFiles();
                if(children != null) {
                    for(File child : children)  {
                        deleteFolder(child);  // Recursion
                    }
                }
            }
            path.delete();
        }   catch(Exception e)   {
            e.printStackTrace();
            return false;
        }
        // The results of the individual deletes are not checked. false is returned only when an
        // exception is thrown.
        return true;
    }

    /**
     * Returns File.renameTo's result, which is false when the old path is missing or the move
     * cannot be done.
     */
    public static boolean renameFolder(String oldpath, String newpath){
        File oldFile = new File(oldpath);
        File newFile = new File(newpath);
        return oldFile.renameTo(newFile);
    }

    /**
     * Picks how many days before expiry to notify, based on how far away expiry is. With threshold
     * 180 and default 30: more than 180 days gives 30, 91–180 gives 14, 31–90 gives 7, otherwise a
     * quarter of the days with a minimum of 1 (20 days gives 5, 3 days gives 1).
     */
    public static int getSuggestedNotifyDays(Date now, Date exp_date){

        // Expiry today or already past gives 1.
        if(!now.before(exp_date)) return 1;

        long days = exp_date.getTime() - now.getTime(); // in milliseconds;
        // toDays truncates, so 30.9 days counts as 30, which falls into the quarter branch (30/4 =
        // 7).
        long days_exp = TimeUnit.MILLISECONDS.toDays(days);

        if(days_exp > PrefMgr.default_notify_days_threshold){
            return PrefMgr.default_notify_days;
        }else if(days_exp > PrefMgr.default_notify_days_threshold / 2){
            return 14;
        }else if(days_exp > PrefMgr.default_notify_days){
            return 7;
        }else{
            int suggest_days = (int)days_exp / 4;
            return (suggest_days < 1 ? 1 : suggest_days);
        }
    }

    /**
     * Starts a new capture. It stores a fresh timestamp name and returns a content URI for that
     * file, for example to hand to a camera app.
     */
    public static Uri getTempImageUri(Context context) {
        temp_image = String.valueOf(new Date().getTime());
        File captureImageFile = new File(PrefMgr.system_app_folder_path + "/vcedmgr/" + temp_image + ".jpg");
        // FileProvider requires a provider declared with the authority "<package>.provider" that
        // covers this path, or getUriForFile throws.
        return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", captureImageFile);
    }

    public static Bitmap getTempImage(){
        Bitmap camera_image = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // BitmapFactory returns null if the file is missing or cannot be decoded.
        camera_image = BitmapFactory.decodeFile(PrefMgr.system_app_folder_path + "/vcedmgr/" + temp_image + ".jpg",options);
        return camera_image;
    }

    /**
     * Gives the same path that getTempImageUri used, as long as no newer capture has started.
     */
    public static String getTempImagePath(){
        return PrefMgr.system_app_folder_path + "/vcedmgr/" + temp_image + ".jpg";
    }

    public static void deleteTempImages(){
        File app_path = new File(PrefMgr.system_app_folder_path + "/vcedmgr/");
        File[] files = app_path.listFiles();

        if (files == null)
            return;

        for (File file : files) {
            // Only .jpg files lying directly in the vcedmgr folder are removed, which covers the
            // capture files. Subfolders such as image/ are not touched.
            if (file.isFile() && file.getPath().endsWith(".jpg")) {
                file.delete();
            }
        }
    }

    public static float getTimeToExpiry(Date exp_date){

        Date now = new Date();
        float time_in_milliseconds = exp_date.getTime() - now.getTime(); // get milliseconds for (exp_date - now)
        // Gives fractional days, negative once expiry has passed. For example, 36 hours ahead
        // gives 1.5.
        return (time_in_milliseconds / (1000 * 60 * 60 * 24)); // translate milliseconds to days
    }

    public static void callUserRating(Context context){

        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // startActivity is called only if some installed app resolves the market: URI, which
        // avoids ActivityNotFoundException.
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(goToMarket, 0);
        if(list.size() > 0)
            context.startActivity(goToMarket);
    }

    public static void setLanguage(Context context, AppCompatActivity activity){

        String current_lang = context.getResources().getConfiguration().locale.getLanguage();

        // The configuration is updated only when the language differs. This keeps recreate from
        // looping, because after recreate the languages match.
        if(!current_lang.equals(PrefMgr.language)){

            Locale locale = new Locale(PrefMgr.language);
            Resources resources = context.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            Configuration config = resources.getConfiguration();
            config.locale = locale;
            resources.updateConfiguration(config, dm);
            // Recreating the activity reloads its resources in the new locale.
            activity.recreate();
        }
    }
}
