package dorvebex;

/**
 * Thrown when a value cannot be converted between the cloud's and the vehicle's formats, or a job
 * asks for something the vehicle cannot take. The message is sent to the cloud in the error
 * report.
 */
public class ConversionException extends Exception {

    public ConversionException(final String message) {
        super(message);
    }

    public ConversionException(final Throwable cause) {
        super(cause);
    }
}
