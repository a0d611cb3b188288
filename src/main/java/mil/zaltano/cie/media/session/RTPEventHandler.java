/*
 * Tracks the audio streams received in an RTP session, keeping one started JMF Player per
 * ReceiveStream, and forwards stream and sender-report events to an optional MediaSessionListener.
 * The RTPManager calls the two update methods. New, mapped or active streams get a player through
 * getStreamPlayer, and inactive or timed-out streams are removed with their players closed.
 * MediaSession reads the players through getRemoteStreamPlayers and clears everything with close.
 */
package mil.zaltano.cie.media.session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.media.ControllerAdapter;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.Manager;
import javax.media.NoPlayerException;
import javax.media.Player;
import javax.media.StartEvent;
import javax.media.rtp.ReceiveStream;
import javax.media.rtp.ReceiveStreamListener;
import javax.media.rtp.RemoteListener;
import javax.media.rtp.event.ActiveReceiveStreamEvent;
import javax.media.rtp.event.ByeEvent;
import javax.media.rtp.event.InactiveReceiveStreamEvent;
import javax.media.rtp.event.NewReceiveStreamEvent;
import javax.media.rtp.event.ReceiveStreamEvent;
import javax.media.rtp.event.RemoteEvent;
import javax.media.rtp.event.SenderReportEvent;
import javax.media.rtp.event.StreamMappedEvent;
import javax.media.rtp.event.TimeoutEvent;
import javax.media.rtp.rtcp.SenderReport;

import mil.zaltano.cie.media.srtp.Logging;

class RTPEventHandler
  implements ReceiveStreamListener, RemoteListener
{
  /**
   * Keyed by ReceiveStream with StreamPlayer values; a stream gets an entry only when get finds
   * none, so there is at most one per stream.
   */
  private Map streams;
  private MediaSessionListener listener;
  
  RTPEventHandler()
  {
    this.streams = new HashMap();
  }
  
  /**
   * Stops, deallocates and closes every player, logging each failure so one bad player does not
   * block the rest, then empties the map. The listener is not told.
   */
  public void close()
  {
    Iterator iter = this.streams.values().iterator();
    while (iter.hasNext())
    {
      StreamPlayer player = (StreamPlayer)iter.next();
      Player p = player.getPlayer();
      try
      {
        p.stop();
        p.deallocate();
        p.close();
      }
      catch (Exception e)
      {
        Logging.LOG.error("Closing media player", e);
      }
    }
    this.streams.clear();
  }
  
  public Collection getRemoteStreamPlayers()
  {
    return new ArrayList(this.streams.values());
  }
  
  public void setListener(MediaSessionListener listener)
  {
    this.listener = listener;
  }
  
  public void update(ReceiveStreamEvent event)
  {
    ReceiveStream stream = event.getReceiveStream();
    // Any of these three events can be the first one seen for a stream. getStreamPlayer returns
    // the stored player for a known stream, so repeated events do not create a second one.
    if (((event instanceof NewReceiveStreamEvent)) || 
      ((event instanceof StreamMappedEvent)) || 
      ((event instanceof ActiveReceiveStreamEvent)))
    {
      // A stream without a data source yet gets no player on this event.
      if (stream.getDataSource() == null) {
        return;
      }
      try
      {
        StreamPlayer player = getStreamPlayer(stream);
        // The listener hears of the player only when the stream has a participant, and it may hear
        // again on each later event for the same stream.
        if ((stream.getParticipant() != null) && 
          (this.listener != null)) {
          this.listener.newStreamIdentified(player);
        }
      }
      catch (Exception e)
      {
        // Player errors are logged here and not passed back to the RTP manager.
        Logging.LOG.error("Opening player for " + 
                          event.getClass().getName(), e);
      }
    }
    else if (((event instanceof InactiveReceiveStreamEvent)) || 
             ((event instanceof TimeoutEvent)))
    {
      // In JMF a ByeEvent is a TimeoutEvent subclass, so a BYE reaches this branch and is reported
      // as a normal end. Other inactive or timeout events are reported as abnormal.
      removeStream(stream, !(event instanceof ByeEvent));
    }
  }
  
  public void update(RemoteEvent event)
  {
    // Only sender reports are forwarded. getSourceDescription is called first as a probe; if it
    // throws NullPointerException, the report is dropped and only traced.
    if ((this.listener != null) && ((event instanceof SenderReportEvent)))
    {
      SenderReport report = ((SenderReportEvent)event).getReport();
      try
      {
        report.getSourceDescription();
        this.listener.senderReportReceived(report);
      }
      catch (NullPointerException e)
      {
        Logging.LOG.trace("No source desc. Skip report.");
      }
    }
  }
  
  /**
   * For a new stream, creates, starts and stores a player, then blocks until its state is at least
   * Realized. The StartEvent listener wakes the wait. A player that reports an error
   * instead is removed and closed, and IOException is thrown.
   */
  private StreamPlayer getStreamPlayer(ReceiveStream stream)
    throws NoPlayerException, IOException
  {
    StreamPlayer player = (StreamPlayer)this.streams.get(stream);
    if (player == null)
    {
      final Player p = Manager.createPlayer(stream.getDataSource());
      // A one-element array lets the anonymous listener set a flag that the waiting thread reads;
      // both touch it while holding the player's monitor.
      final boolean[] failed = new boolean[1];
      p.addControllerListener(new ControllerAdapter()
      {
        public void controllerUpdate(ControllerEvent event)
        {
          super.controllerUpdate(event);
          if (event instanceof ControllerErrorEvent)
          {
            synchronized (p)
            {
              failed[0] = true;
              p.notify();
            }
          }
        }
        
        public void start(StartEvent event)
        {
          Object obj = event.getSource();
          synchronized (obj)
          {
            obj.notify();
          }
        }
      });
      // start() drives the player through Realized. The player is stored before the wait, and
      // removed again if it fails.
      p.start();
      player = new StreamPlayer(p, stream);
      this.streams.put(stream, player);
      synchronized (p)
      {
        // This wait has no timeout: it ends only when the state reaches Realized or an error event
        // sets failed.
        while (p.getState() < Player.Realized && !failed[0]) {
          try
          {
            p.wait();
          }
          catch (InterruptedException e)
          {
            Logging.LOG.debug("wait() interrupted starting new player", e);
          }
        }
      }
      if (failed[0])
      {
        this.streams.remove(stream);
        p.close();
        throw new IOException("Player failed to start");
      }
    }
    return player;
  }
  
  private void removeStream(ReceiveStream stream, boolean abnormalTermination)
  {
    // The entry is removed first, so a later event for the same stream finds nothing and does
    // nothing. The listener is told before the player is stopped and closed.
    StreamPlayer player = (StreamPlayer)this.streams.remove(stream);
    if (player != null)
    {
      if (this.listener != null) {
        this.listener.streamClosed(player, abnormalTermination);
      }
      Player p = player.getPlayer();
      // Only a started player is stopped. Every player is then deallocated and
      // closed.
      if (p.getState() == Player.Started)
      {
        p.stop();
      }
      p.deallocate();
      p.close();
    }
  }
}
