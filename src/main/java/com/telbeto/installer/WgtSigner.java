/*
 * Builds and checks signed widget packages. readZip loads a package's files without any old
 * signatures. sign then makes the author signature over the content files, adds it, makes the
 * distributor signature over the content plus the author signature, and zips everything in name
 * order. Each signature is XML built as text. Before hashing or signing, the xmldsig namespace is
 * added to the SignedInfo and Object elements, which inherit it from Signature. verify reads the
 * XML back with regular expressions, rebuilds those same bytes and compares digests and the RSA
 * signature.
 */
package com.telbeto.installer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Signs a widget package (.wgt) with two signatures (author, then distributor):
 * RSA-SHA512 over the SignedInfo, references with SHA-512 digests.
 */
public final class WgtSigner {

    /**
     * Used both in the Signature element and in the two canonical helpers, so sign and verify hash
     * identical text only while all three use this one value.
     */
    static final String NS = "http://www.w3.org/2000/09/xmldsig#";

    public static final class Signer {
        final PrivateKey key;
        /**
         * Every certificate is written into KeyInfo in list order, but verify reads only the first
         * X509Certificate, so the signing certificate must lead the list.
         */
        final List<X509Certificate> chain; // the signing certificate comes first

        public Signer(PrivateKey key, List<X509Certificate> chain) {
            this.key = key;
            this.chain = chain;
        }
    }

    /** Reads the unsigned wgt entries, leaving out previous signatures. */
    public static Map<String, byte[]> readZip(InputStream in) throws IOException {
        // TreeMap keeps entries sorted by name, and a repeated entry name keeps the last copy
        // read.
        Map<String, byte[]> entries = new TreeMap<>();
        try (ZipInputStream zin = new ZipInputStream(in)) {
            ZipEntry e;
            byte[] buf = new byte[65536];
            while ((e = zin.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                String name = e.getName();
                // Dropping old signature files lets a package be re-signed without the new
                // signatures covering the stale ones.
                if (name.equals("author-signature.xml") || name.matches("signature\\d+\\.xml")) continue;
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                int n;
                while ((n = zin.read(buf)) > 0) bo.write(buf, 0, n);
                entries.put(name, bo.toByteArray());
            }
        }
        return entries;
    }

    /** Signs {@code content} and packs it into a new wgt. */
    public static byte[] sign(Map<String, byte[]> content, Signer author, Signer distributor)
            throws Exception {
        // Works on a copy so the caller's map gains no signature entries.
        Map<String, byte[]> files = new TreeMap<>(content);
        // The author signs first, while the map still holds only content; covered() also leaves
        // author-signature.xml out for the author role.
        files.put("author-signature.xml", signature(files, author, "AuthorSignature", "author")
                .getBytes(StandardCharsets.UTF_8));
        // By now author-signature.xml is in the map, so the distributor's references include it.
        files.put("signature1.xml", signature(files, distributor, "DistributorSignature", "distributor")
                .getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the ZipOutputStream at the end of the try writes the zip's central directory,
        // which is why toByteArray is called only afterwards.
        try (ZipOutputStream zo = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                zo.putNextEntry(new ZipEntry(f.getKey()));
                zo.write(f.getValue());
                zo.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /**
     * Checks both signatures (the file digests against the covered file set,
     * RSA verification of the SignedInfo with the first embedded certificate).
     * Returns the first error message, or null if all is good.
     */
    public static String verify(byte[] wgtBytes) {
        try {
            // Unlike readZip, this keeps the signature files, because they are the data being
            // checked.
            Map<String, byte[]> files = new TreeMap<>();
            try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(wgtBytes))) {
                ZipEntry e;
                byte[] buf = new byte[65536];
                while ((e = zin.getNextEntry()) != null) {
                    if (e.isDirectory()) continue;
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    int n;
                    while ((n = zin.read(buf)) > 0) bo.write(buf, 0, n);
                    files.put(e.getName(), bo.toByteArray());
                }
            }
            // Each row gives the file name, Signature Id and role, the same triples that sign
            // passes to signature().
            String[][] defs = {
                    {"author-signature.xml", "AuthorSignature", "author"},
                    {"signature1.xml", "DistributorSignature", "distributor"}};
            for (String[] def : defs) {
                byte[] sigBytes = files.get(def[0]);
                if (sigBytes == null) return def[0] + " missing";
                String sig = new String(sigBytes, StandardCharsets.UTF_8);
                // File digests
                Matcher refM = Pattern.compile(
                        "<Reference URI=\"([^\"]+)\">[\\s\\S]*?<DigestValue>([^<]+)</DigestValue>")
                        .matcher(sig);
                Set<String> covered = new HashSet<>();
                while (refM.find()) {
                    String uri = refM.group(1);
                    // Whitespace is removed because b64wrap breaks Base64 text into lines of 76
                    // characters.
                    String want = refM.group(2).replaceAll("\\s+", "");
                    // For "#prop" the bytes are rebuilt from propObject for this role rather than
                    // read from the file, so its digest only matches the fixed property block.
                    byte[] data = uri.equals("#prop")
                            ? canonicalObject(propObject(def[1], def[2])).getBytes(StandardCharsets.UTF_8)
                            : files.get(decodeUri(uri));
                    if (data == null) return def[0] + ": file missing " + uri;
                    if (!want.equals(Base64.getEncoder().encodeToString(sha512(data))))
                        return def[0] + ": digest differs for " + uri;
                    covered.add(uri);
                }
                // coverage of the file set
                for (String u : covered(files, "distributor".equals(def[2]))) {
                    if (!covered.contains(u))
                        return def[0] + ": not covered " + u;
                }
                // signature
                Matcher siM = Pattern.compile("<SignedInfo>[\\s\\S]*?</SignedInfo>").matcher(sig);
                Matcher svM = Pattern.compile("<SignatureValue>([^<]+)</SignatureValue>").matcher(sig);
                Matcher certM = Pattern.compile("<X509Certificate>([^<]+)</X509Certificate>").matcher(sig);
                // Only the first match of each pattern is used, so with several certificates the
                // first one supplies the public key.
                if (!siM.find() || !svM.find() || !certM.find())
                    return def[0] + ": incomplete";
                X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(
                                Base64.getDecoder().decode(certM.group(1).replaceAll("\\s+", ""))));
                Signature v = Signature.getInstance("SHA512withRSA");
                v.initVerify(cert.getPublicKey());
                // The namespace is added again exactly as during signing, so the verified bytes
                // match the signed ones.
                v.update(canonicalSignedInfo(siM.group()).getBytes(StandardCharsets.UTF_8));
                if (!v.verify(Base64.getDecoder().decode(svM.group(1).replaceAll("\\s+", ""))))
                    return def[0] + ": signature does not verify";
            }
            return null;
        } catch (Exception e) {
            return "check error: " + e.getMessage();
        }
    }

    /** Which files a signature covers, as encoded URIs, sorted. */
    static List<String> covered(Map<String, byte[]> files, boolean includeAuthorSig) {
        List<String> uris = new ArrayList<>();
        for (String name : files.keySet()) {
            if (name.matches("signature\\d+\\.xml")) continue;
            if (name.equals("author-signature.xml") && !includeAuthorSig) continue; // only the distributor covers
            uris.add(encodeUri(name));
        }
        // Sorting the encoded URIs fixes the order of References in SignedInfo.
        Collections.sort(uris);
        return uris;
    }

    /**
     * Writes one Reference with a SHA-512 digest for each covered file, plus one for the property
     * Object, then signs the canonical SignedInfo. It returns the full Signature XML with
     * SignatureValue, the certificate chain and the Object.
     */
    static String signature(Map<String, byte[]> files, Signer signer, String id, String role)
            throws Exception {
        StringBuilder si = new StringBuilder();
        si.append("<SignedInfo>\n")
          .append("<CanonicalizationMethod Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\">")
          .append("</CanonicalizationMethod>\n")
          .append("<SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha512\">")
          .append("</SignatureMethod>\n");
        for (String uri : covered(files, "distributor".equals(role))) {
            // decodeUri turns the encoded URI back into the map key; this needs encodeUri and
            // decodeUri to be exact inverses.
            byte[] data = files.get(decodeUri(uri));
            si.append("<Reference URI=\"").append(uri).append("\">\n")
              .append("<DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha512\">")
              .append("</DigestMethod>\n")
              .append("<DigestValue>").append(b64wrap(sha512(data))).append("</DigestValue>\n")
              .append("</Reference>\n");
        }
        // The Object is written into the Signature as it is, but its digest is taken over the
        // canonicalObject form that carries the namespace.
        String prop = propObject(id, role);
        si.append("<Reference URI=\"#prop\">\n")
          .append("<Transforms>\n")
          .append("<Transform Algorithm=\"http://www.w3.org/2006/12/xml-c14n11\"></Transform>\n")
          .append("</Transforms>\n")
          .append("<DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha512\">")
          .append("</DigestMethod>\n")
          .append("<DigestValue>").append(b64wrap(sha512(canonicalObject(prop)
                  .getBytes(StandardCharsets.UTF_8)))).append("</DigestValue>\n")
          .append("</Reference>\n")
          .append("</SignedInfo>");

        Signature s = Signature.getInstance("SHA512withRSA");
        s.initSign(signer.key);
        // The signature covers SignedInfo with xmlns added, while the SignedInfo written out lacks
        // it because it inherits it from Signature.
        s.update(canonicalSignedInfo(si.toString()).getBytes(StandardCharsets.UTF_8));
        byte[] sigValue = s.sign();

        StringBuilder sig = new StringBuilder();
        sig.append("<Signature xmlns=\"").append(NS).append("\" Id=\"").append(id).append("\">\n")
           .append(si).append('\n')
           .append("<SignatureValue>\n").append(b64wrap(sigValue)).append("\n</SignatureValue>\n")
           .append("<KeyInfo>\n<X509Data>\n");
        for (X509Certificate c : signer.chain)
            sig.append("<X509Certificate>\n").append(b64wrap(c.getEncoded()))
               .append("\n</X509Certificate>\n");
        sig.append("</X509Data>\n</KeyInfo>\n")
           .append(prop).append('\n')
           .append("</Signature>");
        return sig.toString();
    }

    /**
     * id and role go into the text, for example Target="#AuthorSignature" and a role URI ending in
     * role-author. The Identifier element is left empty.
     */
    static String propObject(String id, String role) {
        return "<Object Id=\"prop\">"
             + "<SignatureProperties xmlns:dsp=\"http://www.w3.org/2009/xmldsig-properties\">"
             + "<SignatureProperty Id=\"profile\" Target=\"#" + id + "\">"
             + "<dsp:Profile URI=\"http://www.w3.org/ns/widgets-digsig#profile\"></dsp:Profile>"
             + "</SignatureProperty>"
             + "<SignatureProperty Id=\"role\" Target=\"#" + id + "\">"
             + "<dsp:Role URI=\"http://www.w3.org/ns/widgets-digsig#role-" + role + "\"></dsp:Role>"
             + "</SignatureProperty>"
             + "<SignatureProperty Id=\"identifier\" Target=\"#" + id + "\">"
             + "<dsp:Identifier></dsp:Identifier>"
             + "</SignatureProperty>"
             + "</SignatureProperties>"
             + "</Object>";
    }

    /** Adds the inherited xmldsig namespace declaration to the Object element. */
    static String canonicalObject(String xml) {
        // replaceFirst changes only the opening Object tag and leaves the input unchanged if that
        // exact tag is absent. NS holds no '$' or '\', so the replacement text is taken literally.
        return xml.replaceFirst("<Object Id=\"prop\">",
                "<Object xmlns=\"" + NS + "\" Id=\"prop\">");
    }

    static String canonicalSignedInfo(String xml) {
        // Works the same way for the opening SignedInfo tag, which must appear without attributes.
        return xml.replaceFirst("<SignedInfo>",
                "<SignedInfo xmlns=\"" + NS + "\">");
    }

    static byte[] sha512(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-512").digest(data);
    }

    /**
     * Example: a 64-byte SHA-512 digest is 88 Base64 characters, split into lines of 76 and 12. A
     * 256-byte RSA value is 344 characters, split into five lines.
     */
    static String b64wrap(byte[] data) {
        String s = Base64.getEncoder().encodeToString(data);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i += 76) {
            // The newline goes only between lines, so there is no trailing break.
            if (i > 0) out.append('\n');
            out.append(s, i, Math.min(s.length(), i + 76));
        }
        return out.toString();
    }

    /** Encodes a wgt file name as a URI: only unreserved characters stay plain. */
    static String encodeUri(String name) {
        StringBuilder sb = new StringBuilder();
        // Works on UTF-8 bytes, so "é" (C3 A9) becomes "%C3%A9" and "/" becomes "%2F", meaning
        // "css/a.css" turns into "css%2Fa.css".
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
            // Masking with 0xff makes bytes from 0x80 upward non-negative before they are compared
            // and formatted.
            int c = b & 0xff;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || "-_.!~*'()".indexOf(c) >= 0) {
                sb.append((char) c);
            } else {
                // Hex digits are uppercase, so the URI text stays the same on every run.
                sb.append('%').append(String.format("%02X", c));
            }
        }
        return sb.toString();
    }

    /**
     * Reverses encodeUri: it collects raw bytes and decodes them as UTF-8 once at the end, so
     * "%C3%A9" joins back into "é".
     */
    static String decodeUri(String uri) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        for (int i = 0; i < uri.length(); i++) {
            char c = uri.charAt(i);
            if (c == '%' && i + 2 <= uri.length()) {
                // A non-hex escape makes parseInt throw; in verify that is turned into a "check
                // error" message.
                bo.write(Integer.parseInt(uri.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bo.write(c);
            }
        }
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }
}
