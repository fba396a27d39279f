/*
 * Keeps a local XML data file current. Construction starts a thread running UpdateTask, which uses
 * readLongPref, the version passed in and downloadXml. The context, the current version and the
 * destination directory are shared with that task and are all set before the thread starts; the
 * task assigns versionFetcher itself. downloadXml writes to a temporary file and swaps it in only
 * when the byte count matches the advertised length.
 */
package app.dictupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public final class XmlUpdater
{
    Context context;
    int version;
    private String dir;
    VersionFetcher versionFetcher;
    /**
     * The int product 259200 is widened to long before the final multiply, giving 259200000 ms.
     */
    static final Long CHECK_INTERVAL = 3 * 24 * 3600 * 1000L; // 3 days

    public XmlUpdater(Context context, int currentVersion, String destDir)
    {
        this.context = context;
        this.version = currentVersion;
        this.dir = destDir;

        // Field initializers run before the constructor body, so task already holds an UpdateTask
        // bound to this instance when the thread starts.
        Thread thread = new Thread(task);
        thread.start();
    }

    private Runnable task = new UpdateTask(this);

    /**
     * Returns defValue when the preference is absent or reading it throws.
     */
    final Long readLongPref(final String key, final Long defValue)
    {
        Long value = defValue;
        try
        {
            SharedPreferences pref = context.getSharedPreferences("iciba", 0);
            value = pref.getLong(key, defValue);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return value;
    }

    // Downloads the xml file to a temporary file, then replaces
    // dmdata-iciba.xml in the target directory with it
    final boolean downloadXml()
    {
        HttpURLConnection conn = null;
        RandomAccessFile accessfile = null;
        try
        {
            URL url = new URL("http://download.dictdata.example/dict_file/android/sdk/xml/dmdata.xml");
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("GET");

            // -1 means the server sent no length. Without it completeness can't be checked, so the
            // download is abandoned.
            int fileSize = conn.getContentLength();
            if (fileSize == -1)
            {
                return false;
            }

            // The download goes to a temporary file beside the real one, so a failed download
            // leaves the existing file in place.
            File file = new File(dir + File.separator + "dmdata-iciba.xml.tm");
            // An old temporary file is removed. Otherwise the parent directory is created, in case
            // it doesn't exist yet.
            if (file.exists())
            {
                file.delete();
            }
            else
            {
                new File(file.getParent()).mkdirs();
            }

            file.createNewFile();
            accessfile = new RandomAccessFile(file, "rwd");
            accessfile.setLength(fileSize);
            accessfile.close();

            FileOutputStream outStream = new FileOutputStream(file);

            InputStream inStream = conn.getInputStream();
            byte[] buffer = new byte[4096];
            int len = 0;
            int off = 0;

            // Stops once the advertised length is reached or the stream ends. Example: 10000 bytes
            // arrive as reads of 4096, 4096 and 1808, leaving off at 10000.
            while (off < fileSize && len != -1)
            {
                len = inStream.read(buffer);
                if (len >= 0)
                {
                    outStream.write(buffer, 0, len);
                    off += len;
                }
            }

            outStream.close();

            // Only a byte count equal to the advertised length replaces the file, and the old file
            // is deleted before the rename.
            if (off == fileSize)
            {
                File orgFile = new File(dir + File.separator + "dmdata-iciba.xml");
                if (orgFile.exists())
                    orgFile.delete();

                file.renameTo(orgFile);
                return true;
            }
            else
            {
                file.delete();
                return false;
            }
        }
        catch (final Exception e)
        {
            // Any network or file error ends here and reports failure, so UpdateTask does not
            // store check_time.
            Log.e("UpgradeXmlFile", "DownLoad xml file failed", e);
            return false;
        }

    }

}
