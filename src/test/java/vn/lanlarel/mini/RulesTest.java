package vn.lanlarel.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RulesTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void skipHitsOnlyTheNamedItemAndPauseAlwaysStops() {
        assertTrue(CtlRules.stops("skip", "7", "7"));
        assertFalse(CtlRules.stops("skip", "7", "8"));
        assertFalse(CtlRules.stops("skip", "", ""));
        assertTrue(CtlRules.stops("pause", "", ""));
        assertFalse(CtlRules.stops("clear", "7", "7"));
    }

    @Test
    public void stampIsKeptForItsSignatureAndRewrittenForAnother() throws Exception {
        File apk = dir.newFile("app.apk");
        File stamp = new File(dir.getRoot(), "vsm-data/ma-goi.txt");
        Files.write(apk.toPath(), "một".getBytes(StandardCharsets.UTF_8));
        ApkCode.write(apk, stamp, "100");
        String first = new String(Files.readAllBytes(stamp.toPath()), StandardCharsets.UTF_8);
        assertEquals("100\n" + ApkCode.sha256(apk) + "\n", first);

        Files.write(apk.toPath(), "hai".getBytes(StandardCharsets.UTF_8));
        ApkCode.write(apk, stamp, "100");
        assertEquals(first, new String(Files.readAllBytes(stamp.toPath()), StandardCharsets.UTF_8));
        ApkCode.write(apk, stamp, "200");
        assertEquals("200\n" + ApkCode.sha256(apk) + "\n",
                new String(Files.readAllBytes(stamp.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void keyIsTheTrimmedFirstLineOrEmpty() throws Exception {
        assertEquals("", LocalKey.read(dir.getRoot()));
        File key = new File(dir.newFolder("vsm-data"), "cong.key");
        Files.write(key.toPath(), " abc \nxyz\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("abc", LocalKey.read(dir.getRoot()));
    }
}
