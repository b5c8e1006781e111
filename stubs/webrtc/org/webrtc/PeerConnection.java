// Stand-in for WebRTC's org.webrtc API (the engine's natives can't run on this JVM): a peer connection that negotiates plain SDP
// in-process. Nothing crosses the network: one local host candidate is gathered, the connection
// counts as connected once both descriptions are set, and remote video tracks are fed black frames
// made here (REMOTE_WIDTH x REMOTE_HEIGHT at REMOTE_FPS). Observer calls come on one signaling thread.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Each public negotiation call queues its work on the shared daemon signaling executor, and the
 * mutable negotiation state is changed on that thread, while addStream and getSenders lock on the
 * senders list instead. Offers and answers are written from Section records by write, and a remote
 * description is parsed back into Sections that drive addRemoteTracks and createAnswer. Once both
 * descriptions are set, connectIfNegotiated reports the connection, and getStats derives its byte
 * counts from the time since then.
 */
public class PeerConnection {
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(String uri) {
      return new Builder(Collections.singletonList(uri));
    }

    public static Builder builder(List<String> urls) {
      return new Builder(urls);
    }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      private Builder(List<String> urls) {
        this.urls = urls;
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(urls, username, password);
      }
    }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    default void onStandardizedIceConnectionChange(IceConnectionState newState) {}

    default void onConnectionChange(PeerConnectionState newState) {}

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {}

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

    default void onTrack(RtpTransceiver transceiver) {}
  }

  static final int REMOTE_WIDTH = 640;
  static final int REMOTE_HEIGHT = 480;
  static final int REMOTE_FPS = 15;
  private static final String TAG = "PeerConnection";
  private static final ExecutorService SIGNALING = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "signaling_thread");
    thread.setDaemon(true);
    return thread;
  });

  /** One m-line: its kind (audio/video), direction and the stream and track its msid names. */
  private static class Section {
    final String kind;
    String direction = "sendrecv";
    String streamId;
    String trackId;

    Section(String kind) {
      this.kind = kind;
    }
  }

  private final Observer observer;
  private final Random random = new Random();
  private final String ufrag = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
  private final int port = 40000 + random.nextInt(20000);
  private final long sessionId = random.nextLong() & Long.MAX_VALUE;
  private final List<MediaStream> localStreams = new CopyOnWriteArrayList<>();
  private final List<RtpSender> senders = new ArrayList<>();
  private final List<RtpTransceiver> transceivers = new ArrayList<>();
  private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
  private volatile SessionDescription localDescription;
  private volatile SessionDescription remoteDescription;
  private List<Section> remoteSections = new ArrayList<>();
  private SignalingState signalingState = SignalingState.STABLE;
  private boolean gathered;
  private boolean connected;
  private boolean closed;
  private long connectedAtMs;
  private FrameTicker remoteVideo;
  private VideoSource remoteVideoSource;

  PeerConnection(Observer observer) {
    this.observer = observer;
  }

  public SessionDescription getRemoteDescription() {
    return remoteDescription;
  }

  /** An m-line per kind that has a local track or is asked for by OfferToReceiveAudio/Video. */
  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    SIGNALING.execute(() -> {
      if (closed) {
        sdpObserver.onCreateFailure("PeerConnection is closed.");
        return;
      }
      List<Section> sections = new ArrayList<>();
      for (String kind : new String[] {"audio", "video"}) {
        boolean send = hasSender(kind);
        boolean receive = wants(constraints, kind.equals("audio") ? "OfferToReceiveAudio" : "OfferToReceiveVideo");
        if (send || receive) sections.add(section(kind, send, receive));
      }
      sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, write(sections, true)));
    });
  }

  /** Answers each m-line of the remote offer, its direction turned round. */
  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    SIGNALING.execute(() -> {
      if (closed || signalingState != SignalingState.HAVE_REMOTE_OFFER) {
        sdpObserver.onCreateFailure("CreateAnswer called without a remote offer (state " + signalingState + ").");
        return;
      }
      List<Section> sections = new ArrayList<>();
      for (Section remote : remoteSections) {
        sections.add(section(remote.kind, hasSender(remote.kind) && remote.direction.matches("sendrecv|recvonly"),
            remote.direction.matches("sendrecv|sendonly")));
      }
      sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, write(sections, false)));
    });
  }

  /** After the first local description: one host candidate, then gathering COMPLETE. */
  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    SIGNALING.execute(() -> {
      String error = check(sdp, true);
      if (error != null) {
        sdpObserver.onSetFailure(error);
        return;
      }
      Logging.d(TAG, "Local " + sdp.type + " set");
      localDescription = sdp;
      changeSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
      sdpObserver.onSetSuccess();
      if (!gathered) {
        gathered = true;
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        observer.onIceCandidate(new IceCandidate("0", 0,
            "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0 ufrag " + ufrag));
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
      }
      connectIfNegotiated();
    });
  }

  /** Streams and tracks the remote side sends are created and reported before the observer's success. */
  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    SIGNALING.execute(() -> {
      String error = check(sdp, false);
      if (error != null) {
        sdpObserver.onSetFailure(error);
        return;
      }
      Logging.d(TAG, "Remote " + sdp.type + " set");
      remoteDescription = sdp;
      remoteSections = parse(sdp.description);
      changeSignalingState(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
      addRemoteTracks();
      sdpObserver.onSetSuccess();
      connectIfNegotiated();
    });
  }

  /** True once a remote description is set (the candidate is not used: nothing connects for real). */
  public boolean addIceCandidate(IceCandidate candidate) {
    return remoteDescription != null && !closed;
  }

  public boolean addStream(MediaStream stream) {
    synchronized (senders) {
      if (!localStreams.contains(stream)) localStreams.add(stream);
    }
    return true;
  }

  /** A sender for each track of the added streams, the tracks as they are now. */
  public List<RtpSender> getSenders() {
    synchronized (senders) {
      for (MediaStream stream : localStreams) {
        List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
        tracks.addAll(stream.videoTracks);
        for (MediaStreamTrack track : tracks) {
          boolean known = false;
          for (RtpSender sender : senders) known |= sender.track() == track;
          // SSRCs here are 1000 plus the sender's index, so the first track gets 1000 and the
          // second 1001; the WebRTC library picks random SSRCs instead.
          if (!known) senders.add(new RtpSender(track, stream.getId(), 1000 + senders.size()));
        }
      }
      return new ArrayList<>(senders);
    }
  }

  /** Reports in the legacy shape: ssrc send/recv per track, bweforvideo and the active candidate pair. */
  public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
    SIGNALING.execute(() -> {
      double now = System.currentTimeMillis();
      // Byte counts are made up from the elapsed time at 40 per millisecond: 2.5 s after
      // connecting gives 100000. The bandwidth and bitrate figures and the sent video frame rate
      // of 30 below are fixed. The WebRTC library reports measured traffic instead.
      String bytes = String.valueOf(connected ? (System.currentTimeMillis() - connectedAtMs) * 40 : 0);
      List<StatsReport> reports = new ArrayList<>();
      for (RtpSender sender : getSenders()) {
        if (track != null && sender.track() != track) continue;
        reports.add(new StatsReport("ssrc_" + sender.ssrc + "_send", "ssrc", now, values("ssrc", "" + sender.ssrc,
            "googTrackId", sender.id(), "mediaType", sender.track().kind(), "bytesSent", bytes, "googFrameRateSent",
            sender.track().kind().equals("video") ? "30" : "0")));
      }
      for (int i = 0; i < transceivers.size(); i++) {
        MediaStreamTrack received = transceivers.get(i).getReceiver().track();
        if (track != null && received != track) continue;
        reports.add(new StatsReport("ssrc_" + (2000 + i) + "_recv", "ssrc", now, values("ssrc", "" + (2000 + i),
            "googTrackId", received.id(), "mediaType", received.kind(), "bytesReceived", bytes)));
      }
      reports.add(new StatsReport("bweforvideo", "VideoBwe", now, values("googAvailableSendBandwidth", "1000000",
          "googAvailableReceiveBandwidth", "1000000", "googTargetEncBitrate", "800000", "googActualEncBitrate", "750000")));
      reports.add(new StatsReport("Conn-0-1-0", "googCandidatePair", now, values("googActiveConnection", "" + connected,
          "googLocalAddress", "127.0.0.1:" + port, "googRemoteAddress", "127.0.0.1:9", "googRtt", "1")));
      statsObserver.onComplete(reports.toArray(new StatsReport[0]));
    });
    return true;
  }

  /** Stops the remote frames; signaling, ICE and connection states become CLOSED. */
  public void close() {
    SIGNALING.execute(() -> {
      if (closed) return;
      closed = true;
      Logging.d(TAG, "Closed");
      if (remoteVideo != null) remoteVideo.stop();
      changeSignalingState(SignalingState.CLOSED);
      observer.onIceConnectionChange(IceConnectionState.CLOSED);
      observer.onConnectionChange(PeerConnectionState.CLOSED);
    });
  }

  private String check(SessionDescription sdp, boolean local) {
    if (sdp == null || sdp.description == null) return "SessionDescription is NULL.";
    if (closed) return "PeerConnection is closed.";
    SignalingState own = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
    SignalingState other = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
    // Only OFFER and ANSWER can pass here, so a PRANSWER description is refused as a wrong-state
    // call, while the WebRTC library accepts provisional answers.
    boolean ok = sdp.type == SessionDescription.Type.OFFER
        ? signalingState == SignalingState.STABLE || signalingState == own
        : sdp.type == SessionDescription.Type.ANSWER && signalingState == other;
    return ok ? null : "Called in wrong state: " + signalingState;
  }

  private void changeSignalingState(SignalingState state) {
    if (signalingState == state) return;
    signalingState = state;
    observer.onSignalingChange(state);
  }

  private void connectIfNegotiated() {
    if (connected || closed || localDescription == null || remoteDescription == null) return;
    connected = true;
    connectedAtMs = System.currentTimeMillis();
    Logging.d(TAG, "Connected");
    // The ICE state goes straight to CONNECTED with no CHECKING step first, unlike the WebRTC
    // library.
    observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    observer.onConnectionChange(PeerConnectionState.CONNECTED);
  }

  private boolean hasSender(String kind) {
    for (RtpSender sender : getSenders()) if (sender.track().kind().equals(kind)) return true;
    return false;
  }

  private static boolean wants(MediaConstraints constraints, String key) {
    List<MediaConstraints.KeyValuePair> pairs = new ArrayList<>(constraints.mandatory);
    pairs.addAll(constraints.optional);
    for (MediaConstraints.KeyValuePair pair : pairs) if (pair.getKey().equals(key)) return "true".equals(pair.getValue());
    return false;
  }

  private static Section section(String kind, boolean send, boolean receive) {
    Section section = new Section(kind);
    section.direction = send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
    return section;
  }

  private String write(List<Section> sections, boolean offer) {
    StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
    for (int i = 0; i < sections.size(); i++) sdp.append(' ').append(i);
    sdp.append("\r\na=msid-semantic: WMS");
    for (MediaStream stream : localStreams) sdp.append(' ').append(stream.getId());
    sdp.append("\r\n");
    for (int i = 0; i < sections.size(); i++) {
      Section section = sections.get(i);
      boolean audio = section.kind.equals("audio");
      sdp.append("m=").append(section.kind).append(audio ? " 9 UDP/TLS/RTP/SAVPF 111 0 8" : " 9 UDP/TLS/RTP/SAVPF 96 102")
          .append("\r\nc=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag)
          .append("\r\na=ice-pwd:").append(ufrag).append(ufrag).append("\r\na=setup:").append(offer ? "actpass" : "active")
          .append("\r\na=mid:").append(i).append("\r\na=").append(section.direction).append("\r\na=rtcp-mux\r\n")
          .append(audio ? "a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\na=rtpmap:0 PCMU/8000\r\n"
              + "a=rtpmap:8 PCMA/8000\r\n" : "a=rtpmap:96 VP8/90000\r\na=rtpmap:102 H264/90000\r\n"
              + "a=fmtp:102 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f\r\n");
      if (!section.direction.startsWith("send")) continue;
      for (RtpSender sender : getSenders()) {
        if (!sender.track().kind().equals(section.kind)) continue;
        String msid = sender.streamId + " " + sender.id();
        sdp.append("a=msid:").append(msid).append("\r\na=ssrc:").append(sender.ssrc).append(" cname:").append(ufrag)
            .append("\r\na=ssrc:").append(sender.ssrc).append(" msid:").append(msid).append("\r\n");
      }
    }
    return sdp.toString();
  }

  private static List<Section> parse(String sdp) {
    List<Section> sections = new ArrayList<>();
    for (String line : sdp.split("\r?\n")) {
      if (line.startsWith("m=")) {
        sections.add(new Section(line.substring(2).split(" ")[0]));
      } else if (!sections.isEmpty()) {
        Section section = sections.get(sections.size() - 1);
        if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) section.direction = line.substring(2);
        if (line.startsWith("a=msid:") || line.matches("a=ssrc:\\d+ msid:.*")) {
          String[] ids = line.substring(line.indexOf("msid:") + 5).trim().split(" ");
          section.streamId = ids[0];
          section.trackId = ids.length > 1 ? ids[1] : null;
        }
      }
    }
    return sections;
  }

  /** A remote stream per msid stream id ("default" without one), a track per sending m-line. */
  private void addRemoteTracks() {
    List<MediaStream> newStreams = new ArrayList<>();
    List<RtpTransceiver> newTransceivers = new ArrayList<>();
    List<MediaStream> streamOfTransceiver = new ArrayList<>();
    for (int i = 0; i < remoteSections.size(); i++) {
      Section section = remoteSections.get(i);
      if (!section.direction.matches("sendrecv|sendonly") || !section.kind.matches("audio|video")) continue;
      String streamId = section.streamId != null ? section.streamId : "default";
      String trackId = section.trackId != null ? section.trackId : streamId + "_" + section.kind;
      MediaStream stream = remoteStreams.get(streamId);
      if (stream == null) {
        stream = new MediaStream(streamId);
        remoteStreams.put(streamId, stream);
        newStreams.add(stream);
      }
      List<MediaStreamTrack> tracks = new ArrayList<>(stream.audioTracks);
      tracks.addAll(stream.videoTracks);
      boolean known = false;
      for (MediaStreamTrack track : tracks) known |= track.id().equals(trackId);
      if (known) continue;
      MediaStreamTrack track;
      if (section.kind.equals("audio")) {
        track = new AudioTrack(trackId);
        stream.addTrack((AudioTrack) track);
      } else {
        track = new VideoTrack(trackId, remoteVideoSource());
        stream.addTrack((VideoTrack) track);
      }
      RtpTransceiver transceiver = new RtpTransceiver(new RtpReceiver(track));
      transceivers.add(transceiver);
      newTransceivers.add(transceiver);
      streamOfTransceiver.add(stream);
    }
    for (MediaStream stream : newStreams) observer.onAddStream(stream);
    for (int i = 0; i < newTransceivers.size(); i++) {
      observer.onAddTrack(newTransceivers.get(i).getReceiver(), new MediaStream[] {streamOfTransceiver.get(i)});
      observer.onTrack(newTransceivers.get(i));
    }
  }

  private VideoSource remoteVideoSource() {
    if (remoteVideoSource == null) {
      remoteVideoSource = new VideoSource();
      remoteVideo = new FrameTicker(null, remoteVideoSource.getCapturerObserver()::onFrameCaptured);
      remoteVideo.start(REMOTE_WIDTH, REMOTE_HEIGHT, REMOTE_FPS);
    }
    return remoteVideoSource;
  }

  private static StatsReport.Value[] values(String... namesAndValues) {
    StatsReport.Value[] values = new StatsReport.Value[namesAndValues.length / 2];
    for (int i = 0; i < values.length; i++) values[i] = new StatsReport.Value(namesAndValues[2 * i], namesAndValues[2 * i + 1]);
    return values;
  }
}
