/*
 * Wraps a signing certificate and prints it as its subject and issuer distinguished names,
 * separated by a space.
 */
package com.apptimize;

import java.security.cert.X509Certificate;

/** The report AppUtils records on a debuggable package whose signing certificate is not a debug one. */
class CertificateInfo {
    final X509Certificate certificate;

    CertificateInfo(X509Certificate certificate) {
        this.certificate = certificate;
    }

    @Override
    public String toString() {
        return certificate.getSubjectX500Principal().getName() + " " + certificate.getIssuerX500Principal().getName();
    }
}
