package de.ei.eas2.crypt.encoder;

/**
 * This interface is the blueprint for {@link Encoder}s
 *
 */
public interface Encoder
{
    /**
     * process the input
     *
     * @param input content source
     * @throws Exception if something went wrong
     */
    void process(byte[] input)
    throws Exception;


    /**
     * Get the raw content processing result
     *
     * @return the raw content processing result
     */
    byte[] getRawProcessingResult();


    /**
     * Get the processing result as byte array of a <code>MimeBodyPart</code>
     *
     * @return the Mime body part result
     */
    byte[] getMimeBodyPart();
}
