/*
 * Stand-in for the installation's IDSServerPublicKey, the class that a client of the IDS Server gets
 * with the server's public key: it streams the RSA public key of the stand-in server (stub.SSLServer)
 * as DER SEQUENCE { INTEGER modulus, INTEGER publicExponent }, which ids.security.RSA reads. The
 * driver's ssl=1 takes it when the property keyClass names no other class.
 */
import java.io.ByteArrayInputStream;
import java.util.Base64;

public class IDSServerPublicKey extends ByteArrayInputStream
{
	public IDSServerPublicKey()
	{
		super(Base64.getDecoder().decode(
			"MIGJAoGBAJIMnCn+iG9i5Asx0Z1mgspAZd7E1egTVWxS62J+EQvOICY4tBWuwO18jSFTlJ4GC0C+Jab1BimIjUvT" +
			"XxgPUJf654wB8++bvdmqCVSfL3929ArOOleK285X5A5/Ol9e0avJtsf0sYAga4M9dfZFwt6IUPEFTP3ckymAKjbX" +
			"4e+nAgMBAAE="));
	}
}
