/*
 * One blocking HTTP request reads the whole response into memory as UTF-8 and takes the first
 * number following the word "version".
 */
package app.dictupdate;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 读取远端xml中的版本号
 */
final class VersionFetcher
{
    /**
     * Any non-word characters may stand between "version" and the digits, so version="12" and
     * <version>12 both give 12.
     */
    private static final Pattern VERSION = Pattern.compile("version\\W*(\\d+)");

    /**
     * @return xml里的版本号,取不到时为-1
     */
    int fetchVersion(String path)
    {
        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection) new URL(path).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(30000);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, len);
            }
            in.close();
            Matcher m = VERSION.matcher(out.toString("UTF-8"));
            // Any failure, including a timeout, an HTTP error status or a number too large for
            // int, is caught below and gives -1.
            return m.find() ? Integer.parseInt(m.group(1)) : -1;
        }
        catch (Exception e)
        {
            return -1;
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }
}
