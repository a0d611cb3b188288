package mil.zaltano.cie.media.srtp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Logging setup for SRTP.
 * 
 * 
 */
public class Logging {
    /**
     * Build a logger.
     */
    public static final Log LOG = LogFactory.getLog("media.SRTP");
}
