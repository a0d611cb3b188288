/*
 * Pairs a received RTP stream with the JMF Player that renders it, and exposes the stream's latest
 * sender report and source description. equals compares by identity against a ReceiveStream, a
 * Player, or another StreamPlayer holding the same pair.
 */
package mil.zaltano.cie.media.session;

import java.util.Vector;

import javax.media.Player;
import javax.media.rtp.ReceiveStream;
import javax.media.rtp.rtcp.SenderReport;

public class StreamPlayer
{
  private Player player;
  private ReceiveStream stream;
  
  StreamPlayer(Player player, ReceiveStream stream)
  {
    this.player = player;
    this.stream = stream;
  }
  
  public Vector getSourceDescription()
  {
    return this.stream.getSenderReport().getSourceDescription();
  }
  
  public SenderReport getLastReport()
  {
    return this.stream.getSenderReport();
  }
  
  public Player getPlayer()
  {
    return this.player;
  }
  
  public boolean equals(Object obj)
  {
    if ((obj instanceof ReceiveStream)) {
      return this.stream == obj;
    }
    if ((obj instanceof StreamPlayer))
    {
      StreamPlayer that = (StreamPlayer)obj;
      return (that.player == this.player) && (that.stream == this.stream);
    }
    if ((obj instanceof Player)) {
      return this.player == obj;
    }
    return false;
  }
  
  public int hashCode()
  {
    // Combines the hashes of the player and the stream, consistent with equality between two
    // StreamPlayer objects.
    return this.player.hashCode() ^ this.stream.hashCode();
  }
}
