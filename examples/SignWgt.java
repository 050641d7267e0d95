/*
 * Command-line tool that signs a widget package with an author key and a distributor key from
 * PKCS12 keystores, or only verifies an existing package. The sign mode reads the input zip
 * through WgtSigner.readZip, passes its entries and both signers to WgtSigner.sign, writes the
 * returned bytes, and then checks them with the same verify step the verify mode uses. Exit code 2
 * means bad arguments; 1 means an exception or a verification fault.
 */
import com.telbeto.installer.WgtSigner;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * sign <author.p12> <distributor.p12> <password> <in.wgt> <out.wgt>
 * verify <file.wgt>
 */
public class SignWgt {

    public static void main(String[] args) {
        try {
            // Six arguments in all: a single password unlocks both keystores and both private
            // keys.
            if (args.length == 6 && args[0].equals("sign")) {
                WgtSigner.Signer author = load(Path.of(args[1]), args[3].toCharArray());
                WgtSigner.Signer distributor = load(Path.of(args[2]), args[3].toCharArray());
                byte[] wgt;
                try (InputStream in = Files.newInputStream(Path.of(args[4]))) {
                    // The input stream closes when this block ends, before the output file is
                    // written, and also when reading or signing throws.
                    wgt = WgtSigner.sign(WgtSigner.readZip(in), author, distributor);
                }
                Files.write(Path.of(args[5]), wgt);
                System.out.println("signed " + args[5]);
                // The freshly signed bytes are verified at once, so a fault here exits with 1
                // after "signed" was printed and the file was already written.
                check(wgt);
            } else if (args.length == 2 && args[0].equals("verify")) {
                check(Files.readAllBytes(Path.of(args[1])));
            } else {
                System.err.println("usage: sign <author.p12> <distributor.p12> <password> <in.wgt> <out.wgt>"
                        + " | verify <file.wgt>");
                System.exit(2);
            }
        } catch (Exception e) {
            // An unreadable file, a wrong keystore password or a store without a key entry all end
            // here with exit code 1.
            System.err.println("error: " + e);
            System.exit(1);
        }
    }

    /** Loads the first key entry of a PKCS12 keystore with its certificate chain. */
    static WgtSigner.Signer load(Path file, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, password);
        }
        // Only the first alias in enumeration order that holds a key entry is used;
        // certificate-only entries are skipped.
        for (String alias : Collections.list(store.aliases())) {
            if (!store.isKeyEntry(alias)) continue;
            List<X509Certificate> chain = new ArrayList<>();
            for (Certificate c : store.getCertificateChain(alias)) chain.add((X509Certificate) c);
            // The store password doubles as the key password.
            return new WgtSigner.Signer((PrivateKey) store.getKey(alias, password), chain);
        }
        throw new Exception("no key in " + file);
    }

    /**
     * verify returns null for a package that passes, otherwise a message naming the fault, which
     * is printed on standard output before exiting.
     */
    static void check(byte[] wgt) {
        String fault = WgtSigner.verify(wgt);
        System.out.println(fault == null ? "verified" : fault);
        if (fault != null) System.exit(1);
    }
}
