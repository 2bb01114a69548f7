package de.ei.eas2.rest.service.out;

/**
 * Checksum of a file document: the algorithm name and the digest as hex text.
 */
public class FileDocumentChecksum {

	/**
	 * Both fields are null until their setters are called, and nothing is validated here.
	 */
	private String algorithm;

	private String digest;

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getDigest() {
		return digest;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}

}
