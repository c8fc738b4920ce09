/*
 * Feeds links built by the fake backend into the T4ID dynamic-link parser and checks the decoded
 * fields as well as the error codes for malformed or altered links. Before each test a backend
 * session is opened for a logged-in user. The parse helper turns the callback API into an array of
 * response, token id, service and info. After a successful parse, exactly one signing certificate
 * is stored, and a later certificate update must leave the count at one.
 */
package com.syvoto.time4eid.sdk.v2;

import static com.syvoto.time4eid.sdk.v2.models.TokenTestBase.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.syvoto.time4eid.BehindLicence;
import com.syvoto.time4eid.sdk.v2.database.RCertificates;
import com.syvoto.time4eid.sdk.v2.models.T4Config;
import com.syvoto.time4eid.sdk.v2.models.T4Response;

import org.junit.Before;
import org.junit.Test;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import backend.UserMethods;

public class T4IDDynamicLinkTest extends BehindLicence {

    private final byte[] utid = new byte[32];

    @Before
    public void session() {
        // Every byte of the unique token id is 0xab, so the decoded id reads as AB repeated 32
        // times.
        Arrays.fill(utid, (byte) 0xab);
        // Each link is parsed while a live backend session and a logged-in user are set.
        T4Config.setSessionKey(backend.newSession(UserMethods.account(backend, "lia", "pw")));
        T4Config.setLoggedUser("lia", 0);
    }

    /** {response, token id, service, info}. */
    static Object[] parse(String link) {
        // The four callback values are published through an AtomicReference, and await reads them
        // back.
        AtomicReference<Object[]> r = new AtomicReference<>();
        T4ID.parseDynamicLinkMessage(link, (res, id, service, info) -> r.set(new Object[]{res, id, service, info}));
        return await(r);
    }

    @Test
    public void signedLinkDecodesWithTheCertificateTheServerServes() throws Exception {
        Object[] r = parse(UserMethods.signedLink("https://app.test/enrol", utid, "mail", "Benvenuta €"));
        assertEquals(0, code(r[0]));
        // The id comes back as upper-case hex: 32 bytes of 0xab give "AB" 32 times.
        assertEquals("AB".repeat(32), ((com.syvoto.time4eid.sdk.v2.models.T4TokenId) r[1]).getUniqueTokenId());
        assertEquals("mail", r[2]);
        assertEquals("Benvenuta €", r[3]);
        // Parsing stored the signing certificate; asking for an update afterwards must not add a
        // second record.
        assertEquals(1, T4ID.getRealm().where(RCertificates.class).count());

        AtomicReference<T4Response> again = new AtomicReference<>();
        T4ID.updateCertificatesAsync(again::set);
        assertFalse(await(again).hasError());
        assertEquals(1, T4ID.getRealm().where(RCertificates.class).count());
    }

    @Test
    public void badLinksAreRefused() throws Exception {
        String good = UserMethods.signedLink("https://app.test/x", utid, "mail", "");
        assertTrue(T4ID.checkUrlValidityFromDynamicLink(good));
        // Only the https form passes the validity check; an ftp scheme or a link without a real
        // URL fails.
        assertFalse(T4ID.checkUrlValidityFromDynamicLink(good.replace("https:", "ftp:")));
        assertFalse(T4ID.checkUrlValidityFromDynamicLink("a;;URL:https://app.test/x"));
        // Removing the URL marker from a valid link gives error -49.
        assertEquals(-49, code(parse(good.replace("URL:", ""))[0]));

        // The remaining cases change single bytes of the decoded payload and re-encode it behind
        // the same prefix, up to and including ";;", so that only the payload differs.
        byte[] payload = T4ID.getBase64PayloadFromDynamicLink(good);
        String head = good.substring(0, good.indexOf(";;") + 2);
        byte[] p = payload.clone();
        // The first byte set to 3 is expected to give -50; set to 2 it gives -52.
        p[0] = 3;
        assertEquals(-50, code(parse(head + Base64.encodeToString(p, Base64.NO_WRAP))[0]));
        p = payload.clone();
        // Flipping one bit at byte 100 gives 517, while flipping one at byte 5 gives -51 and no
        // token id.
        p[100] ^= 1;
        assertEquals(517, code(parse(head + Base64.encodeToString(p, Base64.NO_WRAP))[0]));
        p = payload.clone();
        p[0] = 2;
        assertEquals(-52, code(parse(head + Base64.encodeToString(p, Base64.NO_WRAP))[0]));
        p = payload.clone();
        p[5] ^= 1;
        Object[] unknown = parse(head + Base64.encodeToString(p, Base64.NO_WRAP));
        assertEquals(-51, code(unknown[0]));
        assertNull(unknown[1]);

        // the stored signing certificate has expired
        KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=expired");
        // A self-signed RSA certificate valid for only one second after the epoch replaces the
        // stored record, so the link that parsed before now fails with -51.
        byte[] expired = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(0), new Date(1000), name, kp.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())).getEncoded();
        T4ID.getRealm().executeTransaction(r -> r.where(RCertificates.class).findFirst().setEncoded(expired));
        assertEquals(-51, code(parse(good)[0]));
    }
}
