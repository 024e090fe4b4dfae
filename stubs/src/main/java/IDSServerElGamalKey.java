/*
 * Stand-in for an installation's key class with the server's ElGamal public key: it streams the
 * ElGamal key of the stand-in server (stub.SSLServer) as DER SEQUENCE { INTEGER y, INTEGER p,
 * INTEGER q, INTEGER g }, which ids.security.ElGamal reads. A client names it with the property
 * keyClass=IDSServerElGamalKey for the DH_ELGAMAL suites.
 */
import java.io.ByteArrayInputStream;
import java.util.Base64;

public class IDSServerElGamalKey extends ByteArrayInputStream
{
	public IDSServerElGamalKey()
	{
		super(Base64.getDecoder().decode(
			"MIIBnwJ/ejpfcFFLPTMAUc4/DH2GEkJYtmGIiiPYqNYZhsqM7/TSjKbRx++ibyic5JS+zI04IaEWFaj7byZfPXP2" +
			"RUJyStVmsp6HJr5pKRroBEdcFaQtzHuQoOKQoujzW1t8JtrB9Sd0zFfujaK4PcZWvJndGDZFNXsFcZylLUEYL6LA" +
			"LgKBgQDm6hILdFJ0+JJI7S8wTuuOsbxYyASGHeL6Gytx1bfWKOk/NXdMLSRXNw/OBF/OgFy1s0tyhxGT5eeZDlsE" +
			"bG69f6m8TkD5XxKMTg3k8X98lVwzGoWJysBM71+D2bs+DeKZ+D32Aub94nAcVLciDR4+tUXSoToeD3eFu4YbiSc2" +
			"7wIVAO2uCtBBBHB2/gSiUwh+7JWfUJx1AoGANBvKtj3s54eyn1hVts9DuauPD24b5XgllVhgPYo1LsGZdU9vopv8" +
			"HtkH1xPr1M1nlZ0n3cvAQGgl+zlzPcM8l/M7lHiXGJ4PLb61ouVOKg+5sTVasP/oVajmU/Lf+LI5rbPOY2Dr1qGz" +
			"5fLvjkl2o9Y/NNWBTZ4+w7V6lE/7Vbc="));
	}
}
