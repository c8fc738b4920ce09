/*
 * Verifies CMS signed envelopes that ship as app assets and returns their signed content as text.
 * verifyAndExtractStringEnvelope reads the asset bytes through CommonUtils.
 * verifyAndExtractEnvelope then parses the CMS structure and checks the signer's signature against
 * the certificate embedded in the envelope. verifyCertificate then validates that signer
 * certificate with PKIX, through a given intermediate, up to a given root. Failures inside the
 * private steps are logged and collapse to null or false; only the public entry point turns them
 * into an InvalidLicenseException.
 */
package com.syvoto.time4eid.core.utils;

import android.content.Context;
import android.util.Log;

import com.syvoto.time4eid.core.exceptions.InvalidLicenseException;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.util.Store;

public class CertificateUtils {

    private static final String TAG = CertificateUtils.class.getName();

    /**
     * Provider name passed to every provider-specific JCA lookup here and in CryptoUtils; changing
     * it changes which provider parses, converts and validates certificates.
     */
    public static String getProvider() {
        return "SC";
    }

    /**
     * Parses one certificate with the default X.509 factory, with no explicit provider, unlike
     * CryptoUtils.loadX509CertificateFromStream. checkValidity compares against the current time
     * and throws a CertificateException subclass for an expired or not-yet-valid certificate, so
     * callers only receive a certificate that is valid now.
     */
    public static X509Certificate loadX509CertificateFromFile(InputStream stream) throws CertificateException, FileNotFoundException {

        Certificate cert = null;
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        cert = cf.generateCertificate(stream);
        if(cert == null)
            throw new CertificateException("invalid X509 certificate");
        if(!cert.getType().equalsIgnoreCase("X.509"))
            throw new CertificateException("invalid X509 certificate format");
        X509Certificate x509cert = (X509Certificate)cert;
        x509cert.checkValidity();
        return x509cert;
    }

    /**
     * Converts a library certificate holder to a JCA X509Certificate through the configured
     * provider; a conversion failure is logged and yields null rather than an exception.
     */
    private static X509Certificate certFromHolder(X509CertificateHolder holder) {

        try {
            JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
            converter.setProvider(getProvider());
            return converter.getCertificate(holder);
        } catch (CertificateException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }

    }


    /**
     * Returns the signed content only when the signature verifies and the signer certificate
     * chains to caCert via intermediateCert; every other outcome, including parse errors, returns
     * null. Signers with no matching certificate in the envelope are skipped, but the first signer
     * that has one decides the result, and later signers are never examined.
     */
    private static byte[] verifyAndExtractEnvelope(byte[] envelope, X509Certificate caCert, X509Certificate intermediateCert) {

        CMSSignedData signedData = null;
        try {
            signedData = new CMSSignedData(envelope);
            Store<X509CertificateHolder> certStore= signedData.getCertificates();
            SignerInformationStore signers = signedData.getSignerInfos();

            for (SignerInformation signer : signers.getSigners()) {

                // Finds the signer's certificate among those embedded in the envelope by signer
                // identifier; only the first match is used.
                Collection<X509CertificateHolder> matches = certStore.getMatches(signer.getSID());
                Iterator<X509CertificateHolder> it = matches.iterator();
                if (it.hasNext()) {
                    X509CertificateHolder cert = it.next();

                    // A valid signature proves the content matches the embedded certificate's key
                    // but not that the certificate is trusted, which is why the chain check
                    // follows.
                    if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(getProvider()).build(cert))) {

                        final X509Certificate signerCertificate = certFromHolder(cert);
                        if (verifyCertificate(caCert, intermediateCert, signerCertificate)) {
                            return (byte[])signedData.getSignedContent().getContent();
                        }
                        else
                            return null;
                    }
                    else
                        return null;
                }

            }
        } catch (OperatorCreationException | CertificateException | CMSException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // Reached when there are no signers, when no signer has a matching embedded certificate,
        // or when parsing failed.
        return null;
    }

    /**
     * Reads the envelope from the named asset and returns its verified content decoded with the
     * platform default charset. It never returns null: a read failure and a verification failure
     * each throw InvalidLicenseException, with distinct messages.
     */
    public static String verifyAndExtractStringEnvelope(Context context, String envelopeAsset, X509Certificate caCert, X509Certificate intermediateCert) {
        byte[] envelopeBytes = CommonUtils.readFromAssetAsBytes(context, envelopeAsset);
        if (envelopeBytes != null) {
            byte[] extractedCertificate = verifyAndExtractEnvelope(envelopeBytes, caCert, intermediateCert);

            if(extractedCertificate != null) {
                return new String(extractedCertificate);
            }
            else {
                throw new InvalidLicenseException(TAG + ": envelope file verify & extraction error ");
            }
        }
        else {
            throw new InvalidLicenseException(TAG + ": envelope file Read error ");
        }



    }

    /**
     * Validates the chain signer to intermediate against rootCertificate as the only trust anchor,
     * at the current time, with revocation checking off. Every checked failure, including a broken
     * chain, is logged and returned as false; true means validate completed without throwing.
     */
    private static boolean verifyCertificate(X509Certificate rootCertificate, X509Certificate intermediateCertificate, X509Certificate signerCertificate) {

        CertStore certStore = null;
        CertificateFactory fact = null;
        PKIXParameters params = null;

        try {
            List<X509Certificate> certList = new ArrayList<>();
            List<X509Certificate> hierarchy = new ArrayList<>();

            certList.add(rootCertificate);
            certList.add(intermediateCertificate);
            certList.add(signerCertificate);

            // All three certificates are also offered to the validator as a collection store,
            // alongside the explicit path.
            certStore = CertStore.getInstance("Collection",
                    new CollectionCertStoreParameters(certList), getProvider());
            fact = CertificateFactory.getInstance("X.509", getProvider());

            // A CertPath runs from the end entity towards the anchor, so the signer comes first;
            // the root is left out because it is supplied as the trust anchor.
            hierarchy.add(signerCertificate);
            hierarchy.add(intermediateCertificate);
            CertPath path = fact.generateCertPath(hierarchy);

            Set<TrustAnchor> trustedAnchors = new HashSet<>();
            trustedAnchors.add(new TrustAnchor(rootCertificate, null));

            params = new PKIXParameters(trustedAnchors);
            // With revocation enabled, PKIX would demand revocation data for each certificate and
            // fail when none is available.
            params.setRevocationEnabled(false);
            params.addCertStore(certStore);
            params.setDate(new Date());

            CertPathValidator cpv
                    = CertPathValidator.getInstance("PKIX", getProvider());
            cpv.validate(path, params);

            return true;

        } catch (InvalidAlgorithmParameterException e) {
            Log.e(TAG,  "CertStore", e);
            return false;
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG,  "CertStore", e);
            return false;
        } catch (NoSuchProviderException e) {
            Log.e(TAG,  "CertStore", e);
            return false;
        } catch (CertificateException e) {
            Log.e(TAG,  "CertificateFactory", e);
            return false;
        } catch (CertPathValidatorException e) {
            // getIndex points into the path list, so 0 is the signer and 1 the intermediate; -1
            // means no single certificate was identified.
            Log.e(TAG,  "validation failed on certificate number " + e.getIndex(), e);
            return false;
        }
    }

}
