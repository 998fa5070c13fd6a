/*
 * Writes a stamp file that holds a given signature line and the SHA-256 hex of an APK. An existing
 * stamp is reused when its lines fit the signature. write reads and checks the stamp and deletes
 * one that does not fit. It then hashes the APK through sha256 and writes a ".tmp" sibling, which
 * it renames over the stamp. Every failure is swallowed, so callers get no signal.
 */
package vn.lanlarel.mini;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

public final class ApkCode {

    private ApkCode() {
    }

    public static void write(File apk, File stamp, String signature) {
        try {
            if (stamp.isFile()) {
                String[] s = new String(Files.readAllBytes(stamp.toPath()),
                        StandardCharsets.UTF_8).split("\n");
                // A stamp is kept when it has at least two lines, the first equal to signature and
                // the second 64 characters long (the length of a hex SHA-256); the hash itself is
                // not checked against the APK.
                if (s.length >= 2 && s[0].equals(signature) && s[1].length() == 64) {
                    return;
                }
                // If the old stamp cannot be deleted, the method stops there instead of renaming
                // over it.
                if (!stamp.delete()) {
                    return;
                }
            }
            String hash = sha256(apk);
            File folder = stamp.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            // Readers see either no stamp or a complete one; if the rename fails, the temp file is
            // removed and no stamp is left.
            File temp = new File(stamp.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write((signature + "\n" + hash + "\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
            if (!temp.renameTo(stamp)) {
                temp.delete();
            }
        } catch (Exception e) {
        }
    }

    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] chunk = new byte[65536];
            int read;
            // read returns -1 at end of file, which ends the loop.
            while ((read = in.read(chunk)) > 0) {
                digest.update(chunk, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte value : digest.digest()) {
            // Each byte gives two lowercase hex digits, high nibble first; masking after the shift
            // drops sign extension, so byte -91 (0xA5) gives "a5".
            hex.append(Character.forDigit((value >> 4) & 15, 16))
                    .append(Character.forDigit(value & 15, 16));
        }
        return hex.toString();
    }
}
