// Stands in for pjsip's pjsua2 Java API (org.pjsip.pjsua2, native underneath, served by no registry): the
// Endpoint, i.e. the library. SIP runs for real over JAIN-SIP on one UDP transport bound to 127.0.0.1; the
// sound device and the conference bridge are plain stand-ins that only record which port feeds which.
// One library per process: libCreate on a new Endpoint destroys a previous one that is still alive.
// Callbacks (Account.onRegState/onIncomingCall, Call.onCallState/onCallMediaState) run on the SIP stack's
// threads, or on the caller's thread when an API call changes a call's state, all under one lock.
package org.pjsip.pjsua2;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ViaHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class Endpoint {
    static final Object LOCK = new Object();
    static final Charset UTF8 = Charset.forName("UTF-8");
    static Endpoint current;
    private static int stackCount;
    private static int nextCallId;
    private static int nextPortId = 1;
    /** The conference bridge: source port id to the port ids it feeds. Port 0 is the sound device. */
    static final Map<Integer, Set<Integer>> transmits = new HashMap<Integer, Set<Integer>>();

    final String host = "127.0.0.1";
    int port;
    SipStack stack;
    SipProvider provider;
    AddressFactory addresses;
    HeaderFactory headers;
    MessageFactory messages;
    Timer timer;
    final List<Account> accounts = new ArrayList<Account>();
    final Map<String, Call.Session> sessions = new HashMap<String, Call.Session>();
    private EpConfig config = new EpConfig();
    private final AudDevManager audDevManager = new AudDevManager();

    private final SipListener listener = new SipListener() {
        @Override
        public void processRequest(RequestEvent e) {
            synchronized (LOCK) {
                try {
                    onRequest(e);
                } catch (Exception x) {
                    log(1, "Error handling " + e.getRequest().getMethod() + ": " + x);
                }
            }
        }

        @Override
        public void processResponse(ResponseEvent e) {
            synchronized (LOCK) {
                try {
                    onResponse(e);
                } catch (Exception x) {
                    log(1, "Error handling response: " + x);
                }
            }
        }

        @Override
        public void processTimeout(TimeoutEvent e) {
            synchronized (LOCK) {
                if (e.isServerTransaction() || provider == null) {
                    return;
                }
                Object owner = e.getClientTransaction().getApplicationData();
                if (owner instanceof Account) {
                    ((Account) owner).onFailure(e.getClientTransaction(), 408, "Request Timeout");
                } else if (owner instanceof Call.Session) {
                    ((Call.Session) owner).onFailure(e.getClientTransaction(), "Request Timeout");
                }
            }
        }

        @Override
        public void processIOException(IOExceptionEvent e) {
        }

        @Override
        public void processTransactionTerminated(TransactionTerminatedEvent e) {
        }

        @Override
        public void processDialogTerminated(DialogTerminatedEvent e) {
        }
    };

    public void libCreate() throws Exception {
        Endpoint old;
        synchronized (LOCK) {
            old = current;
            current = this;
        }
        if (old != null && old != this) {
            old.destroy();
        }
    }

    public void libInit(EpConfig cfg) throws Exception {
        synchronized (LOCK) {
            if (current != this || stack != null) {
                throw new Exception("libInit: library not created or already initialized");
            }
            config = cfg;
            Properties p = new Properties();
            p.setProperty("javax.sip.STACK_NAME", "pjsua2-" + (++stackCount));
            p.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
            // One thread takes the UDP messages in, so requests of a dialog (e.g. DTMF INFOs) keep their order.
            p.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "1");
            // gov.nist types are made directly, not through javax.sip.SipFactory: under Robolectric,
            // javax.* classes come from the parent class loader, so the factory would load its own
            // copy of gov.nist beside the one loaded with this code.
            stack = new gov.nist.javax.sip.SipStackImpl(p);
            addresses = new gov.nist.javax.sip.address.AddressFactoryImpl();
            headers = new gov.nist.javax.sip.header.HeaderFactoryImpl();
            messages = new gov.nist.javax.sip.message.MessageFactoryImpl();
            timer = new Timer("pjsua2-timer", true);
            log(4, "pjsua2 library initialized, " + cfg.getUaConfig().getUserAgent());
        }
    }

    public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) throws Exception {
        synchronized (LOCK) {
            if (stack == null || provider != null) {
                throw new Exception("transportCreate: library not initialized or transport exists");
            }
            ListeningPoint listeningPoint = stack.createListeningPoint(host, (int) cfg.getPort(), ListeningPoint.UDP);
            port = listeningPoint.getPort();
            provider = stack.createSipProvider(listeningPoint);
            provider.addSipListener(listener);
            log(4, "SIP UDP transport started at " + host + ":" + port);
            // Always returns 0 and refuses a second transport, while pjsua2 accepts several
            // transports and returns each new one's own id.
            return 0;
        }
    }

    public void libStart() throws Exception {
        synchronized (LOCK) {
            if (stack == null) {
                throw new Exception("libStart: library not initialized");
            }
            stack.start();
        }
    }

    public void libDestroy() {
        destroy();
    }

    public void delete() {
        destroy();
    }

    public Version libVersion() {
        return new Version();
    }

    public void hangupAllCalls() {
        synchronized (LOCK) {
            for (Call.Session s : new ArrayList<Call.Session>(sessions.values())) {
                try {
                    s.hangup(0);
                } catch (Exception e) {
                    log(1, "hangup failed: " + e);
                }
            }
        }
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    /** Ends calls, unregisters accounts (waiting up to a second for the answers), then frees the port. */
    private void destroy() {
        synchronized (LOCK) {
            if (current == this) {
                current = null;
            }
            if (stack == null) {
                return;
            }
            hangupAllCalls();
            for (Account a : accounts) {
                a.unregister();
            }
        }
        for (int i = 0; i < 50; i++) {
            synchronized (LOCK) {
                boolean pending = !sessions.isEmpty();
                for (Account a : accounts) {
                    pending |= a.isPending();
                }
                if (!pending) {
                    break;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        synchronized (LOCK) {
            for (Call.Session s : new ArrayList<Call.Session>(sessions.values())) {
                s.setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, "Library destroyed");
            }
            for (Account a : accounts) {
                a.detach();
            }
            accounts.clear();
            timer.cancel();
            if (provider != null) {
                provider.removeSipListener(listener);
            }
            stopStack(stack);
            stack = null;
            provider = null;
            log(4, "pjsua2 library destroyed");
        }
    }

    /** JAIN-SIP's stop fails when its UDP thread has not run yet (a stop right after the start): retried once. */
    private static void stopStack(SipStack stack) {
        try {
            stack.stop();
        } catch (RuntimeException e) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            stack.stop();
        }
    }

    private void onRequest(RequestEvent e) throws Exception {
        if (provider == null) {
            return;
        }
        Request r = e.getRequest();
        log(4, "RX " + r.getMethod() + " from " + ((javax.sip.header.FromHeader) r.getHeader("From")).getAddress());
        Call.Session s = sessions.get(callId(r));
        if (Request.ACK.equals(r.getMethod())) {
            if (s != null) {
                s.onAck(r);
            }
            return;
        }
        ServerTransaction st = e.getServerTransaction();
        if (st == null) {
            st = provider.getNewServerTransaction(r);
        }
        if (s != null) {
            s.onRequest(r, st);
        } else if (Request.INVITE.equals(r.getMethod())) {
            incoming(r, st);
        } else {
            boolean inDialog = Request.BYE.equals(r.getMethod()) || Request.CANCEL.equals(r.getMethod());
            st.sendResponse(messages.createResponse(inDialog ? 481 : 200, r));
        }
    }

    private void incoming(Request r, ServerTransaction st) throws Exception {
        String user = ((javax.sip.address.SipURI) r.getRequestURI()).getUser();
        Account acc = null;
        for (Account a : accounts) {
            if (acc == null || a.user.equals(user)) {
                acc = a;
            }
        }
        if (acc == null) {
            st.sendResponse(messages.createResponse(404, r));
            return;
        }
        Call.Session s = new Call.Session(this, acc, newCallId());
        s.incoming(r, st);
        sessions.put(s.sipCallId, s);
        acc.onIncomingCall(new OnIncomingCallParam(s.id));
    }

    private void onResponse(ResponseEvent e) throws Exception {
        Response resp = e.getResponse();
        CSeqHeader cseq = (CSeqHeader) resp.getHeader(CSeqHeader.NAME);
        log(4, "RX " + resp.getStatusCode() + " " + resp.getReasonPhrase() + " (" + cseq.getMethod() + ")");
        if (e.getClientTransaction() == null) {
            // A retransmitted 2xx to INVITE: ACK it again.
            if (e.getDialog() != null && Request.INVITE.equals(cseq.getMethod()) && resp.getStatusCode() / 100 == 2) {
                e.getDialog().sendAck(e.getDialog().createAck(cseq.getSeqNumber()));
            }
            return;
        }
        Object owner = e.getClientTransaction().getApplicationData();
        if (owner instanceof Account) {
            ((Account) owner).onResponse(e.getClientTransaction(), resp);
        } else if (owner instanceof Call.Session) {
            ((Call.Session) owner).onResponse(e.getClientTransaction(), resp);
        }
    }

    static Call.Session session(int id) {
        synchronized (LOCK) {
            if (current != null) {
                for (Call.Session s : current.sessions.values()) {
                    if (s.id == id) {
                        return s;
                    }
                }
            }
            return null;
        }
    }

    int newCallId() {
        return nextCallId++;
    }

    int newPortId() {
        return nextPortId++;
    }

    static void connect(int source, int sink) {
        synchronized (LOCK) {
            Set<Integer> sinks = transmits.get(source);
            if (sinks == null) {
                sinks = new HashSet<Integer>();
                transmits.put(source, sinks);
            }
            sinks.add(sink);
        }
    }

    static void removePort(int portId) {
        synchronized (LOCK) {
            transmits.remove(portId);
            for (Set<Integer> sinks : transmits.values()) {
                sinks.remove(portId);
            }
        }
    }

    /** A new out-of-dialog request with Via, Max-Forwards, Contact and User-Agent. */
    Request newRequest(String method, String requestUri, String fromUri, String fromTag, String toUri,
                       String callId, long cseq) throws Exception {
        List<ViaHeader> via = new ArrayList<ViaHeader>();
        via.add(headers.createViaHeader(host, port, ListeningPoint.UDP, null));
        CallIdHeader cid = callId == null ? provider.getNewCallId() : headers.createCallIdHeader(callId);
        Request r = messages.createRequest(addresses.createURI(requestUri), method, cid,
                headers.createCSeqHeader(cseq, method),
                headers.createFromHeader(addresses.createAddress(fromUri), fromTag),
                headers.createToHeader(addresses.createAddress(toUri), null), via,
                headers.createMaxForwardsHeader(70));
        String user = ((javax.sip.address.SipURI) addresses.createAddress(fromUri).getURI()).getUser();
        r.addHeader(contact(user));
        String ua = config.getUaConfig().getUserAgent();
        if (ua.length() > 0) {
            r.addHeader(headers.createHeader("User-Agent", ua));
        }
        return r;
    }

    javax.sip.header.ContactHeader contact(String user) throws Exception {
        Address a = addresses.createAddress("<sip:" + (user == null ? "" : user + "@") + host + ":" + port + ">");
        return headers.createContactHeader(a);
    }

    void setSdp(Message m, String dir, int sessionId, int version) throws Exception {
        // The SDP is fixed: PCMU, PCMA and telephone-event on a port derived from the session id,
        // with no RTP socket behind it. pjsua2 instead offers its enabled codecs on RTP ports it
        // really opens.
        String sdp = "v=0\r\no=- " + sessionId + " " + version + " IN IP4 " + host + "\r\ns=pjmedia\r\n"
                + "c=IN IP4 " + host + "\r\nt=0 0\r\nm=audio " + (4000 + 2 * sessionId) + " RTP/AVP 0 8 101\r\n"
                + "a=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\na=rtpmap:101 telephone-event/8000\r\n"
                + "a=fmtp:101 0-15\r\na=" + dir + "\r\n";
        m.setContent(sdp, headers.createContentTypeHeader("application", "sdp"));
    }

    static String body(Message m) {
        byte[] raw = m.getRawContent();
        return raw == null || raw.length == 0 ? null : new String(raw, UTF8);
    }

    /** The direction attribute of an SDP body (sendrecv when absent). */
    static String direction(String sdp) {
        String dir = "sendrecv";
        for (String line : sdp.split("\r?\n")) {
            String l = line.trim();
            if (l.equals("a=sendrecv") || l.equals("a=sendonly") || l.equals("a=recvonly") || l.equals("a=inactive")) {
                dir = l.substring(2);
            }
        }
        return dir;
    }

    static String callId(Message m) {
        return ((CallIdHeader) m.getHeader(CallIdHeader.NAME)).getCallId();
    }

    static pjsip_status_code code(int code) {
        pjsip_status_code c = pjsip_status_code.swigToEnum(code);
        return c != null ? c : code < 300 ? pjsip_status_code.PJSIP_SC_OK : pjsip_status_code.PJSIP_SC_INTERNAL_SERVER_ERROR;
    }

    void log(int level, String msg) {
        LogConfig lc = config.getLogConfig();
        if (lc.getWriter() != null && level <= lc.getLevel()) {
            long decor = lc.getDecor();
            // Only the CR and newline decoration flags change the text here; pjsua2 also applies
            // the other decoration flags, such as time and sender.
            String end = ((decor & pj_log_decoration.PJ_LOG_HAS_CR.swigValue()) != 0 ? "\r" : "")
                    + ((decor & pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()) != 0 ? "\n" : "");
            lc.getWriter().write(new LogEntry("pjsua2: " + msg + end));
        }
    }

    public static class Version {
        public String getFull() {
            // A fixed string in this stub, where pjsua2 reports the version of its native library.
            return "2.x-jain-sip";
        }
    }

    /** The sound device: one bridge port (0) for both capture and playback. */
    public static class AudDevManager {
        private final AudioMedia device = new AudioMedia(0);

        public AudioMedia getCaptureDevMedia() {
            return device;
        }

        public AudioMedia getPlaybackDevMedia() {
            return device;
        }
    }
}
