/*
 * Receives RTPEventHandler notifications: a remote stream's player is ready, a sender report
 * arrived, or a stream ended.
 */
package mil.zaltano.cie.media.session;

import javax.media.rtp.rtcp.SenderReport;

public abstract interface MediaSessionListener
{
  public abstract void newStreamIdentified(StreamPlayer player);
  
  public abstract void senderReportReceived(SenderReport report);
  
  public abstract void streamClosed(StreamPlayer player, boolean abnormalTermination);
}
