/*
 * Encrypts or decrypts a whole file or stream with AES in ECB mode with PKCS7 padding, depending
 * on the Cipher mode passed in. A key must be set first through setPassword or setKey, because
 * processStream initialises the cipher with whatever key is held. Input goes to the cipher in full
 * buffers and is finished with doFinal at end of stream. Subclasses can override onProgress to
 * receive a fraction and isCancelled to stop the loop early.
 */
package app.download3;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class AesFileCipher {

    private Key key;

    public void setPassword(byte[] key) {
        this.key = new SecretKeySpec(key, "AES");
    }

    /**
     * The streams are closed in the finally block whether processing succeeds or throws. destFile
     * is created or overwritten before any data is read.
     */
    public void processFile(File srcFIle, File destFile, int opmode) throws InvalidKeyException, ShortBufferException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(srcFIle));
            out = new BufferedOutputStream(new FileOutputStream(destFile));
            processStream(in, out, opmode);
        } finally {
            if (in != null)
                in.close();
            if (out != null)
                out.close();
        }
    }

    public void processStream(InputStream in, OutputStream out, int opmode) throws IOException, ShortBufferException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        cipher.init(opmode, key);

        long inTotalSize = in.available();

        // AES has a block size of 16, so the input buffer is 16384 bytes. The output buffer is
        // sized for twice that, so one update always fits.
        int blockSize = cipher.getBlockSize() * 1024;
        int outputSize = cipher.getOutputSize(blockSize * 2);
        byte[] inBuf = new byte[blockSize];
        byte[] outBuf = new byte[outputSize];

        int size = 0;
        int processSize = 0;
        int line;
        while (true) {
            // On cancel the loop exits without doFinal, so the output holds only the buffers
            // already processed.
            if (isCancelled()) {
                break;
            }

            // A read can return fewer bytes than asked, so size serves as the fill offset and the
            // cipher only ever sees complete buffers.
            line = in.read(inBuf, size, inBuf.length - size);
            if (line != -1) {
                size += line;
                processSize += line;

                if (size == inBuf.length) {
                    int outLength = cipher.update(inBuf, 0, inBuf.length, outBuf);
                    out.write(outBuf, 0, outLength);
                    // Progress is reported only after full buffers and uses in.available() taken
                    // before reading. For example, 16384 bytes read of 32768 gives 0.5.
                    onProgress((float) ((double) processSize / (double) inTotalSize));
                    size = 0;
                }
            } else {
                if (size > 0) {
                    // inBuf里有数据
                    outBuf = cipher.doFinal(inBuf, 0, size);
                } else {
                    // inBuf里无数据
                    outBuf = cipher.doFinal();
                }

                if (outBuf != null) {
                    out.write(outBuf);
                }
                break;
            }
        }
    }

    protected void onProgress(float progress) {
    }

    protected boolean isCancelled() {
        return false;
    }

    public void setKey(Key key) {
        this.key = key;
    }

    public Key getKey() {
        return key;
    }
}
