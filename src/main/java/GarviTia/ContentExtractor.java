/*
 * Runs an SmimeEngine in decode-only mode over the headers and body, with the decoded content
 * collected in a memory buffer, and then reports the engine's digest and cipher algorithm OIDs and
 * that content to a listener. The listener is whatever context object was passed, if it is an
 * EventListener.
 */
package GarviTia;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

/**
 * Reports what an S/MIME message holds, checking no signature and using no key: its digest and
 * cipher algorithms (onResult "DigestAlgorithm", "CipherAlgorithm"; names, or OIDs with
 * useAlgorithmOids) and the content of its signed or compressed layers (onResultBytes "Content").
 * Enveloped content stays closed.
 */
public class ContentExtractor {
  private final EventListener listener;
  private boolean useAlgorithmOids;

  public ContentExtractor(Object context) {
    // Any other context leaves the listener null; extract still runs the engine but reports
    // nothing.
    listener = context instanceof EventListener ? (EventListener) context : null;
  }

  public void setUseAlgorithmOids(boolean value) {
    useAlgorithmOids = value;
  }

  public void process(String headers, InputStream in) {
    extract(headers, in);
  }

  public void extract(String headers, InputStream in) {
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    SmimeEngine engine = new SmimeEngine(null, null, content);
    engine.setVerify(true);
    engine.setDecodeOnly(true);
    engine.process(headers, in);
    if (listener == null) return;
    report("DigestAlgorithm", engine.getDigestAlgorithm());
    report("CipherAlgorithm", engine.getCipherAlgorithm());
    // Content is reported only when the engine did not fail, while both algorithms are reported
    // either way.
    if (!engine.isFailed()) listener.onResultBytes("0", "Content", "", content.toByteArray());
  }

  private void report(String name, String oid) {
    // An empty OID string is skipped; otherwise the OID is given as is or mapped to a name by
    // BouncyCastle's DefaultAlgorithmNameFinder.
    if (!oid.isEmpty())
      listener.onResult("0", name, useAlgorithmOids ? oid : new DefaultAlgorithmNameFinder().getAlgorithmName(new ASN1ObjectIdentifier(oid)), "");
  }
}
