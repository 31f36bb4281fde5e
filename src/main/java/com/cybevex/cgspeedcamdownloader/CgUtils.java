/*
 * Collects static helpers shared across the app. It maps a library key to a folder stored in the
 * default SharedPreferences and fills in default folders. It copies files, either through java.io
 * or through DocumentFile content URIs, to make .bak backups. It reads list versions from the
 * lastupdate element of the XML lists and parses the region and filter lists through
 * ResourcesHandler. It also schedules work: daily repeating alarms to AlarmReceiver, a WorkManager
 * list update, and enabling the boot receiver. The shared state is the default SharedPreferences
 * plus regions.xml and filter_list.xml under getExternalFilesDir/cgspeedcamdownloader, with the
 * bundled assets as the fallback whenever those files are absent.
 */
package com.cybevex.cgspeedcamdownloader;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;
import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class CgUtils {
	/**
	 * Tag used for every Log call and crash-log message in this class.
	 */
	private static String logTag = "CGSD-Utils";

	/**
	 * Convenience overload that builds File objects and swallows any IOException after printing
	 * it. Callers such as the update dialog therefore get no signal that a copy failed.
	 */
	static void copyFile(String source,String target) {

		try {
			copyFile(
					new File(source),
					new File(target));
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    /**
     * Returns the folder stored under the *LLP preference keys for the given library key, or null
     * when that preference is unset or empty. createCgBackup parses the result as a tree URI for
     * DocumentFile access, so these keys are kept separate from the plain-path keys read by
     * getMapPath.
     */
    public static String getNonEmptyPath(Context ctx, String lib) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String cglibPath = prefs.getString("prefPathCG77LLP", "");
        String cgliteliteLibPath = prefs.getString("prefPathCG7LLP", "");
        String genCityLibPath = prefs.getString("prefPathCG5LLP", "");
        String navitelLibPath = prefs.getString("prefPathNNLLP", "");
	    String igoLibPath = prefs.getString("prefPathIGOLLP", "");
	    String igoextLibPath = prefs.getString("prefPathIGOEXTLLP", "");
	    String primolibPath = prefs.getString("prefPathPRIMOLLP", "");
	    String wayLibPath = prefs.getString("prefPath7WAYLLP", "");
	    String cg10libPath = prefs.getString("prefPathCG10LLP", "");
	    String bgeoLibPath = prefs.getString("prefPathBGEOLLP", "");
	    String geonetLibPath = prefs.getString("prefPathGeoNETLLP", "");

        // Only a starting value: every branch of the chain below assigns list_path again.
        String list_path = cglibPath;

        if(lib.equals("cg7")){
	        list_path = cgliteliteLibPath;
        }else
	        if(lib.equals("cg77")){
		        list_path = cglibPath;
	        }else
	        if(lib.equals("nn")){
		        list_path = navitelLibPath;
	        }else
	        if(lib.equals("igo")){
		        list_path = igoLibPath;
	        }else
	        if(lib.equals("igoext")){
		        list_path = igoextLibPath;
	        }else
	        if(lib.equals("primo")){
		        list_path = primolibPath;
	        }else
	        if(lib.equals("7way")){
		        list_path = wayLibPath;
	        }else
	        if(lib.equals("cg10")){
		        list_path = cg10libPath;
	        }else
	        if(lib.equals("bgeo")){
		        list_path = bgeoLibPath;
	        }else
	        if(lib.equals("geonet")){
		        list_path = geonetLibPath;
	        }else{
		        list_path = genCityLibPath;
	        }

	    // An empty string is turned into null so callers test a single case; for example, lib "nn"
	    // with prefPathNNLLP never set returns null.
	    if(list_path.equals("")){
		    return null;
	    }
	    return list_path;
    }

    /**
     * Shows a yes/no dialog when the stored latest list versions exceed the current ones. On yes,
     * it copies the *_latest.xml files over the live files and refreshes the current versions from
     * disk. Because it builds an AlertDialog from ctx, it must be called with an activity context
     * on the UI thread.
     */
    public static void checkListUpdates(Context ctx) {
	    // Perform list update check
	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
	    boolean autoUpdateEnabled = sharedPref.getBoolean("autoUpdateListsPref", true);
        // Versions are kept as decimal strings with a default of "0"; Integer.valueOf throws
        // NumberFormatException if a stored value is not a plain integer.
        final Integer latestBaseVersion = Integer.valueOf(sharedPref.getString("latestBaseListVersion", "0"));
        final Integer latestFilterVersion = Integer.valueOf(sharedPref.getString("latestFilterListVersion", "0"));

	    Integer currentBaseVersion = Integer.valueOf(sharedPref.getString("currentBaseListVersion", "0"));
        Integer currentFilterVersion = Integer.valueOf(sharedPref.getString("currentFilterListVersion", "0"));

	    // All four list files live in the app-specific external files directory, inside the
	    // cgspeedcamdownloader subfolder.
	    final String listLatestUpdateFile = ctx.getExternalFilesDir(null) + File.separator + "cgspeedcamdownloader" + File.separator + "regions_latest.xml";
	    final String filterLatestUpdateFile = ctx.getExternalFilesDir(null) + File.separator + "cgspeedcamdownloader" + File.separator + "filter_list_latest.xml";
	    final String listUpdateFile = ctx.getExternalFilesDir(null) + File.separator + "cgspeedcamdownloader" + File.separator + "regions.xml";
	    final String filterUpdateFile = ctx.getExternalFilesDir(null) + File.separator + "cgspeedcamdownloader" + File.separator + "filter_list.xml";

	    // autoUpdateEnabled gates only the base list, while a newer filter list always triggers
	    // the prompt. For example, with auto-update off, base versions 5 vs 4 and filter versions
	    // 3 vs 3, no dialog is shown.
	    if((autoUpdateEnabled && latestBaseVersion > currentBaseVersion) ||
	    		latestFilterVersion > currentFilterVersion){
		    Crashlytics.log(Log.INFO, logTag,"Lists need to be updated");
		    // Prompt for a list update
		    AlertDialog diaBox = new AlertDialog.Builder(ctx)
				    .setTitle(ctx.getString(R.string.update_list))
				    .setMessage(ctx.getString(R.string.update_list_q))
				    .setPositiveButton(ctx.getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
						    // Copy the files over the old ones
						    if(latestBaseVersion > currentBaseVersion){
							    CgUtils.copyFile(listLatestUpdateFile, listUpdateFile);
						    }
						    if(latestFilterVersion > currentFilterVersion){
							    CgUtils.copyFile(filterLatestUpdateFile, filterUpdateFile);
						    }
						    // Update current list version
						    updateCurrentVersions(ctx);
					    }
				    })
				    .setNegativeButton(ctx.getString(R.string.btn_no),new DialogInterface.OnClickListener() {
					    // Declining changes no preference, so the same prompt appears again on the
					    // next call.
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
						    // Do nothing
					    } })
				    .show();
	    }
    }

    /**
     * Builds a string of the form "SpeedCam Downloader/<app_version>/FREE", with PREMIUM replacing
     * FREE when the auto_update_year preference is true.
     */
    public static String getUserAgent(Context ctx) {
        String versionName = "";
        String premium = "FREE";
        versionName = ctx.getString(R.string.app_version);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        Boolean isPremium = sharedPref.getBoolean("auto_update_year", false);

        if(isPremium) {
        	premium = "PREMIUM";
        }

        String UserAgent = "SpeedCam Downloader/" + versionName + "/" + premium;
        return UserAgent;
    }


    /**
     * Reads the same auto_update_year flag that getUserAgent and scheduleDownloads use, defaulting
     * to false when it has never been set.
     */
    public static Boolean isPremium(Context ctx) {
	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
	    Boolean isPremium = sharedPref.getBoolean("auto_update_year", false);

	    if(isPremium) {
		    return true;
	    }

	    return false;
    }

    /**
     * Parses filter_list.xml, preferring the downloaded copy in the external files directory over
     * the bundled asset. It returns the parsed names and values wrapped in a RegionEntries. Parse
     * errors are printed and not rethrown.
     */
    public static RegionEntries loadFilterList(Context ctx){
	    try
	    {
		    /* Get a SAXParser from the SAXPArserFactory. */
		    SAXParserFactory spf = SAXParserFactory.newInstance();
		    SAXParser sp = spf.newSAXParser();

		    /* Get the XMLReader of the SAXParser we created. */
		    XMLReader xr = sp.getXMLReader();

		    File file = new File(ctx.getExternalFilesDir(null) + File.separator + "cgspeedcamdownloader" + File.separator + "filter_list.xml");

		    if(file.exists()){
			    // Performing the source
			    URL url = new URL(android.net.Uri.fromFile(file).toString());

			    xr.setContentHandler(new ResourcesHandler());

			    xr.parse(new InputSource(url.openStream()));
		    }else{
			    InputStream is = ctx.getAssets().open("filter_list.xml");
			    // Performing the source
			    xr.setContentHandler(new ResourcesHandler());
			    xr.parse(new InputSource(is));
		    }

	    } catch (Exception e)
	    {System.out.println(e);}
	    // The handler leaves its result in the static ResourcesHandler.currentEntries, so this
	    // reads whatever the most recent parse produced. Parses running at the same time on
	    // different threads would share that field.
	    ResourceEntries parsedArray = ResourcesHandler.currentEntries;

	    RegionEntries resources  = new RegionEntries();
	    resources.setEntries(parsedArray.getEntries());
	    resources.setEntryValues(parsedArray.getEntryValues());
	    return resources;
    }

    /**
     * Same flow as loadFilterList but for regions.xml, returning the result as FilterEntries and
     * sending parse errors to the crash log instead of standard output.
     */
    public static FilterEntries loadRegionList(Context ctx){
	    try
	    {
		    /* Get a SAXParser from the SAXPArserFactory. */
		    SAXParserFactory spf = SAXParserFactory.newInstance();
		    SAXParser sp = spf.newSAXParser();

		    /* Get the XMLReader of the SAXParser we created. */
		    XMLReader xr = sp.getXMLReader();

		    File file = new File(ctx.getExternalFilesDir(null) + File.separator + "cgspeedcamdownloader" + File.separator + "regions.xml");

		    if(file.exists()){
			    // Performing the source
			    URL url = new URL(android.net.Uri.fromFile(file).toString());

			    xr.setContentHandler(new ResourcesHandler());

			    xr.parse(new InputSource(url.openStream()));
		    }else{
			    InputStream is = ctx.getAssets().open("regions.xml");
			    // Performing the source
			    xr.setContentHandler(new ResourcesHandler());
			    xr.parse(new InputSource(is));
		    }

	    } catch (Exception e)
	    {Crashlytics.logException(e);}
	    ResourceEntries parsedArray = ResourcesHandler.currentEntries;

	    FilterEntries resources  = new FilterEntries();
	    resources.setEntries(parsedArray.getEntries());
	    resources.setEntryValues(parsedArray.getEntryValues());
	    return resources;
    }

    /**
     * Enqueues one UpdateSourcesWorker request when more than two days have passed since
     * lastListRunTime. With INTERVAL_DAY at 86,400,000 ms, the threshold is 172,800,000 ms after
     * the last run. A never-set value of 0 makes it run at once. This method itself does not
     * update lastListRunTime.
     */
    static void scheduleListUpdate(Context ctx) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);

		long lastListRunTime = sharedPref.getLong("lastListRunTime", 0);

		if (System.currentTimeMillis() > (lastListRunTime + (AlarmManager.INTERVAL_DAY * 2))) {
			// We should run now
			// Delete any existing jobs
			WorkManager.getInstance().cancelAllWorkByTag("LIST_UPDATE");
			boolean wifiOnly = sharedPref.getBoolean("pref_key_sync_wifi_only", false);

			Constraints constraints = null;
			// With Wi-Fi-only sync, the work waits for an unmetered network; otherwise any
			// connected network satisfies the constraint.
			if (wifiOnly) {
				constraints = new Constraints.Builder()
						.setRequiredNetworkType(NetworkType.UNMETERED)
						.build();
			} else {
				constraints = new Constraints.Builder()
						.setRequiredNetworkType(NetworkType.CONNECTED)
						.build();
			}

			OneTimeWorkRequest uploadWorkRequest =
					new OneTimeWorkRequest.Builder(UpdateSourcesWorker.class)
							.addTag("LIST_UPDATE")
							.setConstraints(constraints).build();
			WorkManager.getInstance().enqueue(uploadWorkRequest);
		}
	}

	/**
	 * Reads the lastupdate value from the live regions.xml and filter_list.xml, falling back to
	 * the bundled assets, and stores the values as currentBaseListVersion and
	 * currentFilterListVersion. A missing or empty lastupdate stores null.
	 */
	public static void updateCurrentVersions(Context ctx) {
        String listUpdateFile = ctx.getExternalFilesDir(null) + File.separator + "cgspeedcamdownloader" + File.separator + "regions.xml";
        String filterUpdateFile = ctx.getExternalFilesDir(null) + File.separator + "cgspeedcamdownloader" + File.separator + "filter_list.xml";

        // Update current list version
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        try {
            File f = new File(listUpdateFile);
            if(f.exists())
            {
                String listVersion = CgUtils.readListVersion(listUpdateFile);
                editor.putString("currentBaseListVersion", listVersion);
            }else{
                // Read list version from assets
                editor.putString("currentBaseListVersion", CgUtils.readVersion(ctx.getAssets().open("regions.xml")));
            }

            //Update the Filter list versions
            File f2 = new File(filterUpdateFile);
            if(f2.exists())
            {
                String listVersion = CgUtils.readListVersion(filterUpdateFile);
                editor.putString("currentFilterListVersion", listVersion);
            }else{
                // Read list version from assets
                editor.putString("currentFilterListVersion", CgUtils.readVersion(ctx.getAssets().open("filter_list.xml")));
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        // Committed even after an IOException, so a base version read before a failing filter step
        // is still saved; commit writes synchronously.
        editor.commit();
    }

    /**
     * Fills in default folders under the external storage root for each library key that has no
     * plain-path preference yet. Values the user already chose are never overwritten.
     */
    public static void setDefaultPaths(Context ctx){
        String sdCardRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String cglibPath = prefs.getString("prefPathCG77", "");
        String cgliteliteLibPath = prefs.getString("prefPathCG7", "");
        String genCityLibPath = prefs.getString("prefPathCG5", "");
        String navitelLibPath = prefs.getString("prefPathNN", "");
        String igoLibPath = prefs.getString("prefPathIGO", "");
        String igoextLibPath = prefs.getString("prefPathIGOEXT", "");
        String primolibPath = prefs.getString("prefPathPRIMO", "");
	    String wayLibPath = prefs.getString("prefPath7WAY", "");
	    String cg10libPath = prefs.getString("prefPathCG10", "");
	    String bgeoLibPath = prefs.getString("prefPathBGEO", "");
	    String geonetLibPath = prefs.getString("prefPathGeoNET", "");

        SharedPreferences.Editor editor = prefs.edit();
        // Set defaults for the paths
        if(cgliteliteLibPath.equals("")){
            // cg7 and cg77 share one default folder, and igo, igoext and primo share another, so
            // their files land side by side unless the user changes them.
            editor.putString("prefPathCG7",sdCardRootPath + "/CityGuide/cgmaps/");
        }

        if(cglibPath.equals("")){
            editor.putString("prefPathCG77",sdCardRootPath + "/CityGuide/cgmaps/");
        }

        if(genCityLibPath.equals("")){
            editor.putString("prefPathCG5",sdCardRootPath + "/CityGuide/Maps/");
        }

        if(navitelLibPath.equals("")){
            editor.putString("prefPathNN",sdCardRootPath + "/NavitelContent/Speedcams/");
        }
        if(igoLibPath.equals("")){
            editor.putString("prefPathIGO",sdCardRootPath + "/iGO/content/speedcam/");
        }
	    if(igoextLibPath.equals("")){
		    editor.putString("prefPathIGOEXT",sdCardRootPath + "/iGO/content/speedcam/");
	    }
        if(primolibPath.equals("")){
            editor.putString("prefPathPRIMO",sdCardRootPath + "/iGO/content/speedcam/");
        }
	    if(wayLibPath.equals("")){
		    editor.putString("prefPath7WAY",sdCardRootPath + "/7ways/speedcam/");
	    }
	    if(cg10libPath.equals("")){
		    editor.putString("prefPathCG10",sdCardRootPath + "/Android/data/cityguide.probki.net/files/CGMaps/");
	    }
	    if(bgeoLibPath.equals("")){
		    editor.putString("prefPathBGEO",sdCardRootPath + "/Android/data/net.probki.bgeo/files/CGMaps/");
	    }
	    if(geonetLibPath.equals("")){
		    editor.putString("prefPathGeoNET",sdCardRootPath + "/Android/data/net.probki.geonet/files/CGMaps/");
	    }
        editor.commit();
    }

	/**
	 * Streams the source into the destination in 1024-byte chunks. The destination is created, or
	 * truncated if it already exists. FileNotFoundException from a missing source propagates to
	 * the caller as an IOException.
	 */
	static void copyFile(File sourceFile, File destFile) throws IOException {
        InputStream in;
        OutputStream out;
        in = new FileInputStream(sourceFile);
        out = new FileOutputStream(destFile);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at end of stream; a 0 would only come from an empty buffer, which cannot
        // happen here, so the loop ends exactly at end of file.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }

        in.close();
        out.close();
    }

    /**
     * Same chunked copy as copyFile, but it opens both ends through the ContentResolver so it
     * works on DocumentFile URIs that have no file path.
     */
    static void copyDocument(DocumentFile sourceDoc, DocumentFile destDoc, Context ctx) throws IOException {
        InputStream in;
        OutputStream out;
        in = ctx.getContentResolver().openInputStream(sourceDoc.getUri());
        out = ctx.getContentResolver().openOutputStream(destDoc.getUri());

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }

        in.close();
        out.close();
    }

	/**
	 * Backs up one file to a name with ".bak" appended, only when createBackupPref is true. In
	 * DocumentFile mode, appURI is a tree URI and dstPath is a file name inside that tree's root.
	 * In file mode, dstPath is a full path and appURI is ignored.
	 */
	public static void createBackup(String appURI, String dstPath, Context ctx, Boolean useDocAPI) {
        // Make a backup file
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Boolean createBackup = prefs.getBoolean("createBackupPref", false);

        try {
            if(createBackup){
                if(useDocAPI) {
                    Uri path = Uri.parse(appURI);
                    DocumentFile docRoot = DocumentFile.fromTreeUri(ctx.getApplicationContext(), path);

                    // Create backup from native TO CG path
                    DocumentFile docIn = docRoot.findFile(dstPath);
                    if (docIn != null && docIn.exists()) {
                        // Any old backup is deleted before creating the new one. createFile on a
                        // name that already exists could otherwise produce a differently named
                        // document.
                        DocumentFile docBackup = docRoot.findFile(dstPath + ".bak");
                        // Delete the previous backup
                        if(docBackup!=null && docBackup.exists()) {
                            docBackup.delete();
                        }
                        // Perform and store the file copy
                        DocumentFile backUp = docRoot.createFile("application/speedcamdownloader", dstPath + ".bak");
                        copyDocument(docIn, backUp, ctx);
                    }
                }else{
                    File docIn = new File(dstPath);
                    File backUp = new File(dstPath + ".bak");
                    Log.i(logTag, "Making backup, by file copy. FROM: " + dstPath + " TO: " + dstPath + ".bak");
                    // In file mode the copy runs even if the source is absent; the resulting
                    // FileNotFoundException is caught below and only printed.
                    copyFile(docIn, backUp);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Rebuilds PendingIntents with the same target class and request codes 1 and 2 used by
	 * scheduleDownloads. PendingIntents are matched on these, so cancel removes the alarms set
	 * there.
	 */
	public static void cancelAlarms(Context ctx) {
        Intent intent1 = new Intent(ctx, AlarmReceiver.class);
        intent1.putExtra("ALARM_NUMBER", 1);
        PendingIntent pending1 = PendingIntent.getBroadcast(ctx, 1, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intent2 = new Intent(ctx, AlarmReceiver.class);
        intent2.putExtra("ALARM_NUMBER", 2);
        PendingIntent pending2 = PendingIntent.getBroadcast(ctx, 2, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pending1);
        alarmManager.cancel(pending2);
    }

    /**
     * Returns the lastupdate text of the file at filePath, or null when the file cannot be opened
     * or has no such element.
     */
    public static String readListVersion(String filePath) {
        String version = null;

        FileInputStream stream = null;
        try {
            stream = new FileInputStream(filePath);
            version = readVersion(stream);
        } catch(FileNotFoundException e){
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Backs up SpeedCam.bkm to SpeedCam.bkm.bak for the library keys "cg7" and "cg77" only; any
     * other key does nothing. DocumentFile mode takes the tree URI from getNonEmptyPath, while
     * file mode takes the folder from getMapPath.
     */
    public static void createCgBackup(Context ctx, Boolean useDocAPI, String lib) {
        // Make a backup file
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Boolean createBackup = prefs.getBoolean("createBackupPref", false);

        try {
            if(createBackup){
                if(lib.equals("cg7")){
                    if(useDocAPI) {
                        Uri path = Uri.parse(getNonEmptyPath(ctx, "cg7"));
                        DocumentFile docRoot = DocumentFile.fromTreeUri(ctx.getApplicationContext(), path);

                        // Create backup from native TO CG path
                        DocumentFile docIn = docRoot.findFile("SpeedCam.bkm");
                        if (docIn != null && docIn.exists()) {
                            DocumentFile docBackup = docRoot.findFile("SpeedCam.bkm" + ".bak");
                            // Delete the previous backup
                            if(docBackup!=null && docBackup.exists()) {
                                docBackup.delete();
                            }
                            // Perform and store the file copy
                            DocumentFile backUp = docRoot.createFile("application/speedcamdownloader", "SpeedCam.bkm" + ".bak");
                            copyDocument(docIn, backUp, ctx);
                        }
                    }else{
                        String dstPath = CgUtils.getMapPath(ctx, "cg7") + "SpeedCam.bkm";
                        File docIn = new File(dstPath);
                        File backUp = new File(dstPath + ".bak");
                        Log.i(logTag, "Making backup, by file copy. FROM: " + dstPath + " TO: " + dstPath + ".bak");
                        copyFile(docIn, backUp);
                    }
                }else if(lib.equals("cg77")){
                    if(useDocAPI) {
                        Uri path = Uri.parse(getNonEmptyPath(ctx, "cg77"));
                        DocumentFile docRoot = DocumentFile.fromTreeUri(ctx.getApplicationContext(), path);

                        // Create backup from native TO CG path
                        DocumentFile docIn = docRoot.findFile("SpeedCam.bkm");
                        if (docIn != null && docIn.exists()) {
                            DocumentFile docBackup = docRoot.findFile("SpeedCam.bkm" + ".bak");
                            // Delete the previous backup
                            if(docBackup!=null && docBackup.exists()) {
                                docBackup.delete();
                            }
                            // Perform and store the file copy
                            DocumentFile backUp = docRoot.createFile("application/speedcamdownloader", "SpeedCam.bkm" + ".bak");
                            copyDocument(docIn, backUp, ctx);
                        }
                    }else{
                        String dstPath = CgUtils.getMapPath(ctx, "cg77") + "SpeedCam.bkm";
                        File docIn = new File(dstPath);
                        File backUp = new File(dstPath + ".bak");
                        Log.i(logTag, "Making backup, by file copy. FROM: " + dstPath + " TO: " + dstPath + ".bak");
                        copyFile(docIn, backUp);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the plain-path folder for a library key, always ending in a separator. For example,
     * "/sdcard/maps" becomes "/sdcard/maps/". An unset preference yields just the separator, and
     * unknown keys fall back to prefPathCG5.
     */
    public static String getMapPath(Context ctx, String lib) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String cglibPath = prefs.getString("prefPathCG77", "");
        String cgliteliteLibPath = prefs.getString("prefPathCG7", "");
        String genCityLibPath = prefs.getString("prefPathCG5", "");
        String navitelLibPath = prefs.getString("prefPathNN", "");
        String igoLibPath = prefs.getString("prefPathIGO", "");
        String igoextLibPath = prefs.getString("prefPathIGOEXT", "");
        String primolibPath = prefs.getString("prefPathPRIMO", "");
        String wayLibPath = prefs.getString("prefPath7WAY", "");
	    String cg10libPath = prefs.getString("prefPathCG10", "");
	    String bgeoLibPath = prefs.getString("prefPathBGEO", "");
	    String geonetLibPath = prefs.getString("prefPathGeoNET", "");

        String list_path = cglibPath;

        if(lib.equals("cg7")){
            list_path = cgliteliteLibPath;
        }else
            if(lib.equals("cg77")){
                list_path = cglibPath;
            }else
                if(lib.equals("nn")){
                    list_path = navitelLibPath;
                }else
                    if(lib.equals("igo")){
                        list_path = igoLibPath;
                    }else
                        if(lib.equals("igoext")){
                            list_path = igoextLibPath;
                        }else
                            if(lib.equals("primo")){
                                list_path = primolibPath;
                            }else
		                        if(lib.equals("cg10")){
			                        list_path = cg10libPath;
		                        }else
		                        if(lib.equals("bgeo")){
		                        	list_path = bgeoLibPath;
		                        }else
			                    if(lib.equals("geonet")){
				                    list_path = geonetLibPath;
			                    }else
			                        if(lib.equals("7way")){
                                        list_path = wayLibPath;
                                    }else{
                                        list_path = genCityLibPath;
                                    }

        return withTrailingSeparator(list_path);
    }

    /**
     * Enables the AutoStartUp component persistently; DONT_KILL_APP keeps the running app alive
     * while the component state changes.
     */
    public static void registerBootReceiver(Context ctx) {
        ComponentName receiver = new ComponentName(ctx, AutoStartUp.class);
        ctx.getPackageManager().setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Sets the alarms first and then makes sure the boot receiver is enabled, so the alarms can be
     * restored after a reboot.
     */
    public static void registerAlarmAndBootReceiver(Context ctx) {
        scheduleDownloads(ctx);
        registerBootReceiver(ctx);
    }

    /**
     * When auto_update_year and autoUpdatePref are both true, sets a daily RTC_WAKEUP alarm at the
     * next occurrence of the prefTime time of day. It adds a second alarm for prefTime2 only when
     * pref_key_sync_second_time is on. When autoUpdatePref is on but auto_update_year is off, it
     * posts a notification that opens Preferences in the purchase flow instead.
     */
    public static void scheduleDownloads(Context ctx) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        boolean enabled = sharedPref.getBoolean("autoUpdatePref", false);
	    Boolean autoUpdateEnabled = sharedPref.getBoolean("auto_update_year", false);
        Boolean scheduleSecondTime = sharedPref.getBoolean("pref_key_sync_second_time", false);

	    if(autoUpdateEnabled) {
		    if (enabled) {
			    Intent intent1 = new Intent(ctx, AlarmReceiver.class);
			    intent1.putExtra("ALARM_NUMBER", 1);
			    PendingIntent pending1 = PendingIntent.getBroadcast(ctx, 1, intent1, PendingIntent.FLAG_UPDATE_CURRENT);

			    Intent intent2 = new Intent(ctx, AlarmReceiver.class);
			    intent2.putExtra("ALARM_NUMBER", 2);
			    PendingIntent pending2 = PendingIntent.getBroadcast(ctx, 2, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

			    // An unset time defaults to 30 ms from now, so nextRunTime keeps it on today and
			    // the first alarm falls due almost at once.
			    long time = sharedPref.getLong("prefTime", System.currentTimeMillis() + 30);
			    long time2 = sharedPref.getLong("prefTime2", System.currentTimeMillis() + 30);

			    AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			    // Fixed request codes with FLAG_UPDATE_CURRENT mean that calling this again
			    // replaces the earlier alarm instead of adding a second one.
			    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextRunTime(time), AlarmManager.INTERVAL_DAY, pending1);
			    Log.d(logTag, "Download scheduled at: " + nextRunTime(time));

			    if (scheduleSecondTime) {
				    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextRunTime(time2), AlarmManager.INTERVAL_DAY, pending2);
			    }
		    }
	    }

	    if(!autoUpdateEnabled && enabled) {
	    	// Push a notification to the user
		    NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		    // Notification channels are required from Android O on; creating a channel that
		    // already exists is allowed, so this runs on every call.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			    NotificationChannel mChannel = new NotificationChannel("cgscd_subscr", "Subscription", NotificationManager.IMPORTANCE_DEFAULT);
			    mNotificationManager.createNotificationChannel(mChannel);
		    }

		    // Prepare intent which is triggered if the
		    // notification is selected
		    Intent notificationIntent = new Intent(ctx, Preferences.class);
		    notificationIntent.putExtra("PURCHASE_FLOW", true);
		    // Request code 0 with flags 0 reuses a matching existing PendingIntent, whose extras
		    // then come from the first one created.
		    PendingIntent intent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);

		    NotificationCompat.Builder mBuilder =
				    new NotificationCompat.Builder(ctx, "cgscd_subscr")
						    .setSmallIcon(R.drawable.ic_icon) // notification icon
						    .setContentTitle(ctx.getText(R.string.download_service_label)) // title for notification
						    .setAutoCancel(true) // auto cancel
						    .setContentText(ctx.getText(R.string.download_service_label))
						    .setContentIntent(intent); // set intent
		    // The notification id is the resource id of subscription_required_notif, so a repeated
		    // notice replaces the previous one instead of stacking.
		    mNotificationManager.notify(R.string.subscription_required_notif, mBuilder.build());
	    }

    }

    /**
     * Keeps the hour, minute, second and millisecond of the stored time but moves them onto
     * today's date in the default time zone. If that moment has already passed, it adds one day.
     * For example, a stored time at 08:00 with the current time 09:30 gives tomorrow at 08:00.
     */
    public static long nextRunTime(Long timeInMills) {

        final Calendar cal = new GregorianCalendar();

        final Calendar today = new GregorianCalendar();
        today.setTimeInMillis(System.currentTimeMillis());

        cal.setTimeInMillis(timeInMills);

        // Keep the stored time of day but move it onto today's date
        int year = 0;
        int month = 0;
        int date = 0;
        year = today.get(Calendar.YEAR);
        month = today.get(Calendar.MONTH);
        date = today.get(Calendar.DAY_OF_MONTH);
        // set(year, month, date) changes only the date fields; the time-of-day fields from
        // timeInMills stay as they were.
        cal.set(year, month, date);
    	// End date setting

        // If the time has passed then add a day
        if (cal.getTimeInMillis() < System.currentTimeMillis()) {
            return (cal.getTimeInMillis() + AlarmManager.INTERVAL_DAY);
        } else {
            return cal.getTimeInMillis();
        }
    }

    /**
     * Appends the platform separator when missing. "a/b" becomes "a/b/", "a/b/" is returned
     * unchanged, and "" becomes "/".
     */
    public static String withTrailingSeparator(String base) {
    	if(base.endsWith(File.separator)) {
    		return base;
    	} else {
    		return base + File.separator;
    	}
    }
    /**
     * DOM-parses the whole stream and takes the first lastupdate element anywhere under the root.
     * It returns the value of that element's first child, untrimmed, so
     * <lastupdate>20</lastupdate> gives "20". A missing element, a childless element or a parse
     * error gives null. A first child that is an element rather than text also gives null, because
     * element nodes have no node value.
     */
    public static String readVersion(InputStream stream) {
        String version = null;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

	        DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(stream);
            Element element = doc.getDocumentElement();
            NodeList nodes = element.getElementsByTagName("lastupdate");
            if (nodes != null && nodes.getLength() > 0)
            {
                nodes = nodes.item(0).getChildNodes();
                if (nodes != null && nodes.getLength() > 0)
                {
                    version = nodes.item(0).getNodeValue();
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return version;
    }
}
