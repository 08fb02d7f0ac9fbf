// Stands in for the provider's SIP server (JAIN-SIP over UDP on this machine): a registrar that challenges
// REGISTER (401, digest MD5) and checks the credentials of the accounts added with addAccount, and the far end
// of calls: an INVITE from the app rings (180) until the host answers, rejects or hangs up; re-INVITEs are
// answered with the matching direction (hold sendonly -> recvonly), DTMF INFO digits are collected, BYE and
// CANCEL are taken; call() rings the registered app from a number. Address: 127.0.0.1, port from the system
// property host.sip.port (default 5070).
package host;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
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
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Acts as a local SIP registrar and far end over UDP with JAIN-SIP. A REGISTER first gets a 401
 * digest challenge with a fresh nonce; the retry gets 200, and the contact and expiry are stored,
 * when the MD5 response matches a password from addAccount, or 403 otherwise. Each INVITE with a
 * new Call-ID becomes a FarCall that rings with 180 until answer, reject or hangup; re-INVITEs get
 * 200 with the mirrored SDP direction and move the call between ANSWERED and HELD. call() sends an
 * INVITE to a registered user's contact, and processResponse moves that call on. The request,
 * response and timeout callbacks and the FarCall accessors lock the server, whose notifyAll wakes
 * the waitFor methods.
 */
public class SipServer implements SipListener {
    public enum State { CALLING, RINGING, ANSWERED, HELD, ENDED }

    private static int stackCount;
    private final String host;
    private final int port;
    private final String realm;
    private SipStack stack;
    private SipProvider provider;
    private AddressFactory addresses;
    private HeaderFactory headers;
    private MessageFactory messages;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> contacts = new HashMap<>();
    private final Map<String, Long> expiry = new HashMap<>();
    private final List<String> nonces = new ArrayList<>();
    private final List<FarCall> calls = new ArrayList<>();
    private int grantedExpires;

    public SipServer() {
        this("127.0.0.1", Integer.getInteger("host.sip.port", 5070));
    }

    public SipServer(String host, int port) {
        this.host = host;
        this.port = port;
        this.realm = host;
    }

    public synchronized void start() throws Exception {
        Properties p = new Properties();
        p.setProperty("javax.sip.STACK_NAME", "host-sip-server-" + (++stackCount));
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
        provider = stack.createSipProvider(stack.createListeningPoint(host, port, ListeningPoint.UDP));
        provider.addSipListener(this);
        stack.start();
    }

    public synchronized void stop() {
        if (stack == null) {
            return;
        }
        provider.removeSipListener(this);
        try {
            stack.stop();
        } catch (RuntimeException e) {
            // JAIN-SIP's stop fails when its UDP thread has not run yet (a stop right after the start).
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
            }
            stack.stop();
        }
        stack = null;
        provider = null;
    }

    /** "127.0.0.1:port", the Server the API stand-in hands out. */
    public String getAddress() {
        return host + ":" + port;
    }

    public synchronized void addAccount(String user, String password) {
        passwords.put(user, password);
    }

    /** Seconds granted to each registration (0: what the client asks for). */
    public synchronized void setExpires(int seconds) {
        grantedExpires = seconds;
    }

    public synchronized boolean isRegistered(String user) {
        Long until = expiry.get(user);
        return until != null && until > System.currentTimeMillis();
    }

    public boolean waitForRegistered(String user, boolean registered, long timeoutMs) {
        return await(() -> isRegistered(user) == registered, timeoutMs);
    }

    public synchronized List<FarCall> getCalls() {
        return new ArrayList<>(calls);
    }

    /** The newest call with that far-end number (either direction) that has not ended, or null on timeout. */
    public FarCall waitForCall(String number, long timeoutMs) {
        FarCall[] found = new FarCall[1];
        await(() -> {
            for (int i = calls.size() - 1; i >= 0; i--) {
                if (calls.get(i).number.equals(number) && calls.get(i).state != State.ENDED) {
                    found[0] = calls.get(i);
                    return true;
                }
            }
            return false;
        }, timeoutMs);
        return found[0];
    }

    /** Rings the registered app: INVITE from "number" <sip:number@host:port> to the user's contact. */
    public synchronized FarCall call(String fromNumber, String toUser) throws Exception {
        if (!isRegistered(toUser)) {
            throw new IllegalStateException(toUser + " is not registered");
        }
        String me = "sip:" + fromNumber + "@" + getAddress();
        List<ViaHeader> via = new ArrayList<>();
        via.add(headers.createViaHeader(host, port, ListeningPoint.UDP, null));
        Request r = messages.createRequest(addresses.createURI(contacts.get(toUser)), Request.INVITE,
                provider.getNewCallId(), headers.createCSeqHeader(1L, Request.INVITE),
                headers.createFromHeader(addresses.createAddress("\"" + fromNumber + "\" <" + me + ">"), tag()),
                headers.createToHeader(addresses.createAddress("<sip:" + toUser + "@" + getAddress() + ">"), null),
                via, headers.createMaxForwardsHeader(70));
        r.addHeader(headers.createContactHeader(addresses.createAddress("<" + me + ">")));
        setSdp(r, "sendrecv");
        FarCall c = new FarCall(false, fromNumber, callId(r));
        c.ct = provider.getNewClientTransaction(r);
        c.ct.setApplicationData(c);
        c.dialog = c.ct.getDialog();
        c.ct.sendRequest();
        c.state = State.CALLING;
        calls.add(c);
        notifyAll();
        return c;
    }

    /** One call as the far end sees it. */
    public final class FarCall {
        private final boolean fromApp;
        private final String number;
        private final String sipCallId;
        private final String toTag = tag();
        private State state = State.RINGING;
        private String digits = "";
        private String direction;
        private int endCode;
        private String endReason;
        private ServerTransaction st;
        private Request invite;
        private ClientTransaction ct;
        private Dialog dialog;
        private boolean provisional;
        private boolean hangingUp;

        private FarCall(boolean fromApp, String number, String sipCallId) {
            this.fromApp = fromApp;
            this.number = number;
            this.sipCallId = sipCallId;
        }

        /** True when the app placed the call, false when call() rang the app. */
        public boolean isFromApp() {
            return fromApp;
        }

        /** The far end's number: the number the app dialled, or the number that called the app. */
        public String getNumber() {
            return number;
        }

        public State getState() {
            synchronized (SipServer.this) {
                return state;
            }
        }

        /** DTMF digits received by SIP INFO, in order. */
        public String getDigits() {
            synchronized (SipServer.this) {
                return digits;
            }
        }

        /** The direction in the app's last SDP (sendrecv, sendonly when holding, ...). */
        public String getDirection() {
            synchronized (SipServer.this) {
                return direction;
            }
        }

        /** The status code that ended an unanswered call (603, 486, 487, ...); 0 otherwise. */
        public int getEndCode() {
            synchronized (SipServer.this) {
                return endCode;
            }
        }

        /** app-bye, app-cancel, app-reject, server-bye, server-cancel, server-reject or timeout. */
        public String getEndReason() {
            synchronized (SipServer.this) {
                return endReason;
            }
        }

        /** Answers a ringing call from the app (200 with SDP). */
        public void answer() throws Exception {
            synchronized (SipServer.this) {
                if (!fromApp || state != State.RINGING) {
                    throw new IllegalStateException("not ringing here: " + state);
                }
                Response resp = response(200);
                resp.addHeader(contact());
                setSdp(resp, answerDirection(direction));
                st.sendResponse(resp);
                setState(State.ANSWERED);
            }
        }

        /** Rejects a ringing call from the app with the code (486 busy, 603 decline, ...). */
        public void reject(int code) throws Exception {
            synchronized (SipServer.this) {
                if (!fromApp || state != State.RINGING) {
                    throw new IllegalStateException("not ringing here: " + state);
                }
                st.sendResponse(response(code));
                end(code, "server-reject");
            }
        }

        /** BYE when answered; CANCEL of a call to the app; 603 for a ringing call from the app. */
        public void hangup() throws Exception {
            synchronized (SipServer.this) {
                if (state == State.ANSWERED || state == State.HELD) {
                    ClientTransaction bye = provider.getNewClientTransaction(dialog.createRequest(Request.BYE));
                    dialog.sendRequest(bye);
                    end(0, "server-bye");
                } else if (fromApp && state == State.RINGING) {
                    reject(603);
                } else if (!fromApp && state != State.ENDED) {
                    hangingUp = true;
                    if (provisional) {
                        provider.getNewClientTransaction(ct.createCancel()).sendRequest();
                    }
                }
            }
        }

        public boolean waitForState(State wanted, long timeoutMs) {
            return await(() -> state == wanted, timeoutMs);
        }

        public boolean waitForDigits(String wanted, long timeoutMs) {
            return await(() -> digits.equals(wanted), timeoutMs);
        }

        private Response response(int code) throws Exception {
            Response resp = messages.createResponse(code, invite);
            ((ToHeader) resp.getHeader(ToHeader.NAME)).setTag(toTag);
            return resp;
        }

        private ContactHeader contact() throws Exception {
            return headers.createContactHeader(addresses.createAddress("<sip:" + number + "@" + getAddress() + ">"));
        }

        private void setState(State s) {
            state = s;
            SipServer.this.notifyAll();
        }

        private void end(int code, String reason) {
            endCode = code;
            endReason = reason;
            setState(State.ENDED);
        }

        @Override
        public String toString() {
            return (fromApp ? "call from app to " : "call to app from ") + number + " " + state;
        }
    }

    @Override
    public synchronized void processRequest(RequestEvent e) {
        Request r = e.getRequest();
        try {
            if (Request.ACK.equals(r.getMethod())) {
                return;
            }
            ServerTransaction st = e.getServerTransaction() != null ? e.getServerTransaction()
                    : provider.getNewServerTransaction(r);
            FarCall c = find(callId(r));
            switch (r.getMethod()) {
                case Request.REGISTER:
                    register(r, st);
                    break;
                case Request.INVITE:
                    if (c == null) {
                        String number = ((SipURI) r.getRequestURI()).getUser().replace("+", "%2B");
                        c = new FarCall(true, URLDecoder.decode(number, StandardCharsets.UTF_8), callId(r));
                        c.st = st;
                        c.invite = r;
                        c.dialog = st.getDialog();
                        c.direction = direction(body(r));
                        calls.add(c);
                        st.sendResponse(c.response(180));
                        c.setState(State.RINGING);
                    } else {
                        // re-INVITE: hold (sendonly/inactive) or resume (sendrecv)
                        c.direction = direction(body(r));
                        Response resp = messages.createResponse(200, r);
                        resp.addHeader(c.contact());
                        setSdp(resp, answerDirection(c.direction));
                        st.sendResponse(resp);
                        c.setState(c.direction.equals("sendrecv") || c.direction.equals("recvonly")
                                ? State.ANSWERED : State.HELD);
                    }
                    break;
                case Request.CANCEL:
                    st.sendResponse(messages.createResponse(c == null ? 481 : 200, r));
                    if (c != null && c.fromApp && c.state == State.RINGING) {
                        c.st.sendResponse(c.response(487));
                        c.end(487, "app-cancel");
                    }
                    break;
                case Request.BYE:
                    st.sendResponse(messages.createResponse(c == null ? 481 : 200, r));
                    if (c != null && c.state != State.ENDED) {
                        c.end(0, "app-bye");
                    }
                    break;
                case Request.INFO:
                    String b = body(r);
                    if (c != null && b != null) {
                        for (String line : b.split("\r?\n")) {
                            if (line.trim().startsWith("Signal=")) {
                                c.digits += line.trim().substring(7).trim();
                            }
                        }
                        notifyAll();
                    }
                    st.sendResponse(messages.createResponse(200, r));
                    break;
                default:
                    st.sendResponse(messages.createResponse(Request.OPTIONS.equals(r.getMethod()) ? 200 : 405, r));
            }
        } catch (Exception x) {
            System.out.println("SipServer: " + r.getMethod() + ": " + x);
        }
    }

    @Override
    public synchronized void processResponse(ResponseEvent e) {
        Response resp = e.getResponse();
        CSeqHeader cseq = (CSeqHeader) resp.getHeader(CSeqHeader.NAME);
        int code = resp.getStatusCode();
        try {
            if (!Request.INVITE.equals(cseq.getMethod())) {
                return;
            }
            Dialog d = e.getDialog();
            FarCall c = e.getClientTransaction() == null ? null : (FarCall) e.getClientTransaction().getApplicationData();
            if (code >= 200 && code < 300 && d != null) {
                d.sendAck(d.createAck(cseq.getSeqNumber()));
            }
            if (c == null || c.state == State.ENDED) {
                return;
            }
            if (code < 200) {
                c.provisional = true;
                if (c.hangingUp) {
                    provider.getNewClientTransaction(c.ct.createCancel()).sendRequest();
                } else if (code > 100) {
                    c.setState(State.RINGING);
                }
            } else if (code < 300) {
                c.direction = direction(body(resp));
                if (c.hangingUp) {
                    d.sendRequest(provider.getNewClientTransaction(d.createRequest(Request.BYE)));
                    c.end(0, "server-bye");
                } else {
                    c.setState(State.ANSWERED);
                }
            } else {
                c.end(code, code == 487 ? "server-cancel" : "app-reject");
            }
        } catch (Exception x) {
            System.out.println("SipServer: response " + code + ": " + x);
        }
    }

    @Override
    public synchronized void processTimeout(TimeoutEvent e) {
        if (!e.isServerTransaction() && e.getClientTransaction().getApplicationData() instanceof FarCall) {
            FarCall c = (FarCall) e.getClientTransaction().getApplicationData();
            if (c.state == State.CALLING || c.state == State.RINGING) {
                c.end(408, "timeout");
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

    private void register(Request r, ServerTransaction st) throws Exception {
        AuthorizationHeader a = (AuthorizationHeader) r.getHeader(AuthorizationHeader.NAME);
        if (a == null || !nonces.contains(a.getNonce()) || !realm.equals(a.getRealm())) {
            Response resp = messages.createResponse(401, r);
            String nonce = UUID.randomUUID().toString().replace("-", "");
            nonces.add(nonce);
            javax.sip.header.WWWAuthenticateHeader ch = headers.createWWWAuthenticateHeader("Digest");
            ch.setRealm(realm);
            ch.setNonce(nonce);
            ch.setAlgorithm("MD5");
            resp.addHeader(ch);
            st.sendResponse(resp);
            return;
        }
        String user = a.getUsername();
        String password = passwords.get(user);
        String ha1 = md5(user + ":" + realm + ":" + password);
        String ha2 = md5(r.getMethod() + ":" + a.getURI());
        String expected = a.getQop() == null ? md5(ha1 + ":" + a.getNonce() + ":" + ha2)
                : md5(ha1 + ":" + a.getNonce() + ":" + String.format("%08x", a.getNonceCount()) + ":"
                + a.getCNonce() + ":" + a.getQop() + ":" + ha2);
        if (password == null || !expected.equals(a.getResponse())) {
            st.sendResponse(messages.createResponse(403, r));
            return;
        }
        ContactHeader contact = (ContactHeader) r.getHeader(ContactHeader.NAME);
        ExpiresHeader eh = (ExpiresHeader) r.getHeader(ExpiresHeader.NAME);
        int expires = contact != null && contact.getExpires() >= 0 ? contact.getExpires() : eh != null ? eh.getExpires() : 3600;
        if (expires > 0 && grantedExpires > 0) {
            expires = grantedExpires;
        }
        Response resp = messages.createResponse(200, r);
        if (expires == 0 || contact == null) {
            expiry.remove(user);
            contacts.remove(user);
        } else {
            contacts.put(user, contact.getAddress().getURI().toString());
            expiry.put(user, System.currentTimeMillis() + expires * 1000L);
            ContactHeader granted = headers.createContactHeader(contact.getAddress());
            granted.setExpires(expires);
            resp.addHeader(granted);
        }
        resp.addHeader(headers.createExpiresHeader(expires));
        st.sendResponse(resp);
        notifyAll();
    }

    private FarCall find(String sipCallId) {
        for (FarCall c : calls) {
            if (c.sipCallId.equals(sipCallId)) {
                return c;
            }
        }
        return null;
    }

    private synchronized boolean await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            try {
                wait(Math.min(left, 100));
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    private void setSdp(Message m, String dir) throws Exception {
        String sdp = "v=0\r\no=- 1 1 IN IP4 " + host + "\r\ns=far end\r\nc=IN IP4 " + host + "\r\nt=0 0\r\n"
                + "m=audio 5004 RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\n"
                + "a=" + dir + "\r\n";
        m.setContent(sdp, headers.createContentTypeHeader("application", "sdp"));
    }

    private static String answerDirection(String offered) {
        switch (offered) {
            case "sendonly":
                return "recvonly";
            case "recvonly":
                return "sendonly";
            case "inactive":
                return "inactive";
            default:
                return "sendrecv";
        }
    }

    private static String direction(String sdp) {
        String dir = "sendrecv";
        for (String line : sdp == null ? new String[0] : sdp.split("\r?\n")) {
            String l = line.trim();
            if (l.equals("a=sendrecv") || l.equals("a=sendonly") || l.equals("a=recvonly") || l.equals("a=inactive")) {
                dir = l.substring(2);
            }
        }
        return dir;
    }

    private static String body(Message m) {
        byte[] raw = m.getRawContent();
        return raw == null || raw.length == 0 ? null : new String(raw, StandardCharsets.UTF_8);
    }

    private static String callId(Message m) {
        return ((CallIdHeader) m.getHeader(CallIdHeader.NAME)).getCallId();
    }

    private static String tag() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    private static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
