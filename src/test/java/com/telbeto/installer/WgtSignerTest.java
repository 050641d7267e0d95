/*
 * JUnit tests for WgtSigner that create real RSA keys once per class with the running JDK's
 * keytool, sign a small three-file package and check that verify accepts it and reports the first
 * fault after single edits. Helpers turn a name-to-bytes map into zip bytes and back, so a test
 * can unpack a signed package, change entries and repack it. TreeMap keeps entries sorted by name,
 * so each repack writes them in the same order. The temporary folder and the two signers are
 * shared by every test.
 */
package com.telbeto.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WgtSignerTest {

    /**
     * As a class rule the folder exists before makeKeys runs and is removed after all tests, so
     * the keystore files outlive each single test.
     */
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();

    static WgtSigner.Signer author;
    static WgtSigner.Signer distributor;

    @BeforeClass
    public static void makeKeys() throws Exception {
        author = signer("author");
        distributor = signer("distributor");
    }

    /** Makes an RSA key with the JDK's keytool and loads it as the example does. */
    static WgtSigner.Signer signer(String name) throws Exception {
        File ks = new File(tmp.getRoot(), name + ".p12");
        // Taking keytool from java.home uses the tool of the JDK running the tests, whatever is on
        // PATH.
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        // Output is merged and discarded so the child process cannot stall on a full pipe.
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", name, "-keyalg", "RSA",
                "-keysize", "2048", "-dname", "CN=" + name, "-storetype", "PKCS12",
                "-keystore", ks.getPath(), "-storepass", "secret", "-keypass", "secret")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // A failing keytool stops the class setup before any test runs.
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, "secret".toCharArray());
        }
        List<X509Certificate> chain = new ArrayList<>();
        // The alias is the name passed to -genkeypair, so the chain is fetched directly instead of
        // scanning aliases.
        for (Certificate c : store.getCertificateChain(name)) chain.add((X509Certificate) c);
        return new WgtSigner.Signer((PrivateKey) store.getKey(name, "secret".toCharArray()), chain);
    }

    static Map<String, byte[]> content() {
        Map<String, byte[]> m = new TreeMap<>();
        m.put("config.xml", "<widget/>".getBytes(StandardCharsets.UTF_8));
        m.put("index.html", "<p>hi</p>".getBytes(StandardCharsets.UTF_8));
        // A space and a non-ASCII letter in a nested path check that such names survive signing
        // and verifying.
        m.put("img/my l\u00f6go.png", new byte[] {1, 2, 3});
        return m;
    }

    static Map<String, byte[]> entries(byte[] wgt) throws Exception {
        Map<String, byte[]> m = new TreeMap<>();
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(wgt))) {
            // A folder entry comes back as an empty array.
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) m.put(e.getName(), zin.readAllBytes());
        }
        return m;
    }

    static byte[] zip(Map<String, byte[]> files) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zo = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                zo.putNextEntry(new ZipEntry(f.getKey()));
                // A null value writes an entry with no data, used here to add a folder entry.
                if (f.getValue() != null) zo.write(f.getValue());
                zo.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** Verifies a signed package after {@code change} was made to its files. */
    static String verifyChanged(Consumer<Map<String, byte[]>> change) throws Exception {
        // Each call signs afresh, so edits made by one call never reach another.
        Map<String, byte[]> files = entries(WgtSigner.sign(content(), author, distributor));
        change.accept(files);
        return WgtSigner.verify(zip(files));
    }

    @Test
    public void signedPackageVerifies() throws Exception {
        assertNull(WgtSigner.verify(WgtSigner.sign(content(), author, distributor)));
    }

    @Test
    public void readZipLeavesOutSignaturesAndFoldersSoThePackageCanBeSignedAgain() throws Exception {
        Map<String, byte[]> files = entries(WgtSigner.sign(content(), author, distributor));
        // The unpacked map still holds the signature files from signing; adding a folder entry too
        // means readZip must drop both kinds for the keys to equal content().
        files.put("img/", null);
        Map<String, byte[]> read = WgtSigner.readZip(new ByteArrayInputStream(zip(files)));
        assertEquals(content().keySet(), read.keySet());
        assertArrayEquals(new byte[] {1, 2, 3}, read.get("img/my l\u00f6go.png"));
        // Signing the read map again must verify, so no leftover signature file may disturb the
        // new signatures.
        assertNull(WgtSigner.verify(WgtSigner.sign(read, author, distributor)));
    }

    @Test
    public void verifyReportsTheFirstFault() throws Exception {
        // Messages take the form "file: problem"; for edits to the content files, the author
        // signature's fault is the one reported.
        assertEquals("author-signature.xml: digest differs for index.html",
                verifyChanged(f -> f.put("index.html", new byte[] {0})));
        assertEquals("author-signature.xml: not covered extra.js",
                verifyChanged(f -> f.put("extra.js", new byte[] {0})));
        assertEquals("author-signature.xml: file missing config.xml",
                verifyChanged(f -> f.remove("config.xml")));
        // A missing signature file is reported without a file prefix.
        assertEquals("signature1.xml missing",
                verifyChanged(f -> f.remove("signature1.xml")));
        assertEquals("signature1.xml: signature does not verify", verifyChanged(f -> {
            String sig = new String(f.get("signature1.xml"), StandardCharsets.UTF_8);
            // The opening tag is 16 characters long, so the index lands 24 characters past its
            // end.
            int i = sig.indexOf("<SignatureValue>") + 40;
            // Swapping A and B always changes the character and keeps it a valid base64 letter, so
            // the check fails on the signature value itself.
            char c = sig.charAt(i) == 'A' ? 'B' : 'A';
            f.put("signature1.xml", (sig.substring(0, i) + c + sig.substring(i + 1))
                    .getBytes(StandardCharsets.UTF_8));
        }));
    }
}
