/*
 * Runs on XmlUpdater's background thread and decides whether to download a newer XML data file. It
 * limits how often it checks with a stored check_time, then asks VersionFetcher for the remote
 * version. When that version exceeds the updater's version, it calls downloadXml and broadcasts an
 * intent on success. check_time is written only after a successful download or when the local
 * version is current, so failures are retried on the next run.
 */
package app.dictupdate;

import android.content.Intent;
import android.content.SharedPreferences;

final class UpdateTask implements Runnable
{
    private XmlUpdater updater;

    UpdateTask(XmlUpdater upUpdater)
    {
        updater = upUpdater;
    }

    @Override
    public final void run()
    {
        Long currentTime = System.currentTimeMillis();
        Long lastCheckTime = updater.readLongPref("check_time", 0L);
        // With CHECK_INTERVAL at 259200000 ms, a check stored 2 days ago is skipped and one 3 days
        // or older runs again. A stored 0 means no check has happened yet.
        if (lastCheckTime == 0L || currentTime - lastCheckTime >= XmlUpdater.CHECK_INTERVAL)
        {
            updater.versionFetcher = new VersionFetcher();
            String path = "http://download.dictdata.example/dict_file/android/sdk/xml/dmdata.xml";
            int latestVersion = updater.versionFetcher.fetchVersion(path);
            // -1 is treated as a failed fetch. Nothing is stored, so the next run checks again.
            if (latestVersion != -1)
            {
                if (latestVersion > updater.version)
                {
                    if (updater.downloadXml())
                    {
                        try
                        {
                            SharedPreferences pref = updater.context.getSharedPreferences("iciba", 0);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putLong("check_time", currentTime);
                            editor.commit();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        // Sent after check_time is saved, to tell receivers that the file in the
                        // target directory was replaced.
                        Intent intent = new Intent("ICIBA.XML.FILE.UPDATE");
                        updater.context.sendBroadcast(intent);
                    }
                }
                else
                {
                    try
                    {
                        SharedPreferences pref = updater.context.getSharedPreferences("iciba", 0);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putLong("check_time", currentTime);
                        editor.commit();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
