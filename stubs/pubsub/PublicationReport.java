/* Stand-in for the broker's outcome of a publication: an error code (0 for success) and its description. */
package pubsub;

public class PublicationReport {
    private final int mErrorCode;
    private final String mDescription;

    public PublicationReport(int errorCode, String description) {
        mErrorCode = errorCode;
        mDescription = description;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        return "PublicationReport{errorCode=" + mErrorCode + ", description=\"" + mDescription + "\"}";
    }
}
