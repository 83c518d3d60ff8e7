package GarviTia;

/**
 * The SEQUENCE branch of ExtendedCertificateOrCertificate (PKCS#7): an X.509 certificate, kept as
 * read.
 */
class SequenceChoice extends PacketBase {
}
