// Stands in for pjsip's pjsua2 Java API (org.pjsip.pjsua2, native underneath, served by no registry): a Call.
// The SIP work of one call (INVITE with an audio SDP offer or answer, CANCEL, BYE, hold and resume by re-INVITE,
// DTMF by SIP INFO application/dtmf-relay) is done over JAIN-SIP by Session below; onCallState fires on each
// state change (CALLING, EARLY, CONNECTING, CONFIRMED, DISCONNECTED) and onCallMediaState after each SDP exchange.
package org.pjsip.pjsua2;

import java.util.Random;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.ServerTransaction;
import javax.sip.header.CSeqHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class Call {
    private Session session;
    private final Account account;

    /** call_id -1 makes a new call for makeCall; an id from onIncomingCall takes over that incoming call. */
    public Call(Account acc, int call_id) {
        account = acc;
        synchronized (Endpoint.LOCK) {
            if (call_id >= 0) {
                session = Endpoint.session(call_id);
                if (session != null) {
                    session.call = this;
                }
            }
        }
    }

    public void makeCall(String dst_uri, CallOpParam prm) throws Exception {
        synchronized (Endpoint.LOCK) {
            Endpoint ep = account.ep;
            if (session != null || ep == null || ep.provider == null) {
                throw new Exception("makeCall: call already made, or no account or transport");
            }
            // prm is not read here, whereas pjsua2's makeCall takes call options and extra headers
            // from it.
            Session s = new Session(ep, account, ep.newCallId());
            s.call = this;
            session = s;
            try {
                s.makeCall(dst_uri);
            } catch (Exception e) {
                session = null;
                throw e;
            }
        }
    }

    public void answer(CallOpParam prm) throws Exception {
        synchronized (Endpoint.LOCK) {
            // Only the status code of prm is used, whereas pjsua2 also sends the reason and
            // headers that prm carries.
            live().answer(prm.getCode());
        }
    }

    public void hangup(CallOpParam prm) throws Exception {
        synchronized (Endpoint.LOCK) {
            live().hangup(prm.getCode());
        }
    }

    public void setHold(CallOpParam prm) throws Exception {
        synchronized (Endpoint.LOCK) {
            // prm is ignored here, whereas pjsua2 passes prm's options and message data on to the
            // hold.
            live().reinvite(true);
        }
    }

    public void reinvite(CallOpParam prm) throws Exception {
        synchronized (Endpoint.LOCK) {
            Session s = live();
            s.reinvite((prm.getOpt().getFlag() & 1) == 0 && s.localHold);
        }
    }

    public void dialDtmf(String digits) throws Exception {
        synchronized (Endpoint.LOCK) {
            // Digits go out as SIP INFO requests, one per digit, whereas pjsua2's dialDtmf sends
            // them as RFC 2833 events in the RTP stream.
            live().dtmf(digits);
        }
    }

    public CallInfo getInfo() throws Exception {
        synchronized (Endpoint.LOCK) {
            return live().info();
        }
    }

    public boolean isActive() {
        synchronized (Endpoint.LOCK) {
            return session != null && session.state != pjsip_inv_state.PJSIP_INV_STATE_NULL
                    && session.state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
        }
    }

    public int getId() {
        return session == null ? -1 : session.id;
    }

    public Media getMedia(long med_idx) {
        synchronized (Endpoint.LOCK) {
            return session != null && med_idx == 0 ? session.media : null;
        }
    }

    /** Releases the call; a call still going on is ended first (no more callbacks reach this object). */
    public void delete() {
        synchronized (Endpoint.LOCK) {
            if (session != null && session.call == this) {
                session.call = null;
                try {
                    session.hangup(0);
                } catch (Exception e) {
                    session.ep.log(1, "hangup on delete failed: " + e);
                }
            }
        }
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void onCallMediaState(OnCallMediaStateParam prm) {
    }

    private Session live() throws Exception {
        if (session == null) {
            throw new Exception("Call has no call id");
        }
        return session;
    }

    /** The SIP side of one call; every method runs under Endpoint.LOCK. */
    static final class Session {
        final Endpoint ep;
        final Account acc;
        final int id;
        Call call;
        pjsip_role_e role;
        pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
        String sipCallId;
        AudioMedia media;
        boolean localHold;
        private String remoteUri = "";
        private String lastReason = "";
        private final String localTag = Long.toHexString(new Random().nextLong());
        private Dialog dialog;
        private ClientTransaction inviteCt;
        private ClientTransaction reinviteCt;
        private ServerTransaction inviteSt;
        private Request invite;
        private String offer;
        private String localDir;
        private String remoteDir;
        private boolean pendingHold;
        private boolean provisional;
        private boolean hangingUp;
        private boolean cancelSent;
        private int sdpVersion;

        Session(Endpoint ep, Account acc, int id) {
            this.ep = ep;
            this.acc = acc;
            this.id = id;
        }

        void makeCall(String uri) throws Exception {
            role = pjsip_role_e.PJSIP_ROLE_UAC;
            Request r = ep.newRequest(Request.INVITE, uri, acc.idUri, localTag, uri, null, 1);
            localDir = "sendrecv";
            ep.setSdp(r, localDir, id, sdpVersion++);
            inviteCt = ep.provider.getNewClientTransaction(r);
            inviteCt.setApplicationData(this);
            dialog = inviteCt.getDialog();
            sipCallId = Endpoint.callId(r);
            remoteUri = ((ToHeader) r.getHeader(ToHeader.NAME)).getAddress().toString();
            inviteCt.sendRequest();
            ep.sessions.put(sipCallId, this);
            setState(pjsip_inv_state.PJSIP_INV_STATE_CALLING, null);
        }

        void incoming(Request r, ServerTransaction st) {
            role = pjsip_role_e.PJSIP_ROLE_UAS;
            invite = r;
            inviteSt = st;
            dialog = st.getDialog();
            sipCallId = Endpoint.callId(r);
            remoteUri = ((FromHeader) r.getHeader(FromHeader.NAME)).getAddress().toString();
            offer = Endpoint.body(r);
            state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
        }

        void answer(int code) throws Exception {
            if (role != pjsip_role_e.PJSIP_ROLE_UAS || state.swigValue() >= pjsip_inv_state.PJSIP_INV_STATE_CONNECTING.swigValue()) {
                throw new Exception("answer: not an incoming call waiting for an answer");
            }
            if (code == 0) {
                code = 200;
            }
            if (code >= 300) {
                reject(code);
                return;
            }
            Response resp = response(code);
            if (code < 200) {
                inviteSt.sendResponse(resp);
                setState(pjsip_inv_state.PJSIP_INV_STATE_EARLY, resp.getReasonPhrase());
                return;
            }
            resp.addHeader(ep.contact(acc.user));
            localDir = offer == null ? "sendrecv" : answerDir(Endpoint.direction(offer));
            ep.setSdp(resp, localDir, id, sdpVersion++);
            inviteSt.sendResponse(resp);
            setState(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, resp.getReasonPhrase());
            if (state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
                mediaUpdate(offer);
            }
        }

        void hangup(int code) throws Exception {
            if (state == pjsip_inv_state.PJSIP_INV_STATE_NULL || state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                return;
            }
            if (state.swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONNECTING.swigValue()) {
                if (role == pjsip_role_e.PJSIP_ROLE_UAS) {
                    reject(code >= 300 ? code : 603);
                } else if (!hangingUp) {
                    // CANCEL needs a provisional answer first; the DISCONNECTED state follows the 487.
                    hangingUp = true;
                    if (provisional) {
                        cancel();
                    }
                }
                return;
            }
            bye();
            setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, "Normal call clearing");
        }

        /** A re-INVITE offering sendonly when holding, else sendrecv; waits up to 2 s for one still pending. */
        void reinvite(boolean hold) throws Exception {
            long end = System.currentTimeMillis() + 2000;
            while (reinviteCt != null && System.currentTimeMillis() < end) {
                Endpoint.LOCK.wait(50);
            }
            if (state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED || reinviteCt != null) {
                throw new Exception("re-INVITE: call not confirmed or a re-INVITE is pending");
            }
            pendingHold = hold;
            Request r = dialog.createRequest(Request.INVITE);
            r.addHeader(ep.contact(acc.user));
            ep.setSdp(r, hold ? "sendonly" : "sendrecv", id, sdpVersion++);
            ClientTransaction ct = ep.provider.getNewClientTransaction(r);
            ct.setApplicationData(this);
            dialog.sendRequest(ct);
            reinviteCt = ct;
        }

        void dtmf(String digits) throws Exception {
            if (state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                throw new Exception("dialDtmf: call not confirmed");
            }
            for (char c : digits.toCharArray()) {
                Request r = dialog.createRequest(Request.INFO);
                r.setContent("Signal=" + c + "\r\nDuration=160\r\n",
                        ep.headers.createContentTypeHeader("application", "dtmf-relay"));
                ClientTransaction ct = ep.provider.getNewClientTransaction(r);
                ct.setApplicationData(this);
                dialog.sendRequest(ct);
            }
        }

        CallInfo info() {
            CallMediaInfoVector v = new CallMediaInfoVector();
            if (media != null) {
                v.items.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, status()));
            }
            return new CallInfo(id, role, state, remoteUri, lastReason, v);
        }

        private pjsua_call_media_status status() {
            if (remoteDir == null || state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                return pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE;
            }
            if (localHold) {
                return pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD;
            }
            if (remoteDir.equals("sendonly") || remoteDir.equals("inactive")) {
                return pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD;
            }
            return pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
        }

        void onResponse(ClientTransaction ct, Response resp) throws Exception {
            int code = resp.getStatusCode();
            String reason = resp.getReasonPhrase();
            if (ct == inviteCt) {
                if (code < 200) {
                    provisional = true;
                    if (hangingUp && !cancelSent) {
                        cancel();
                    } else if (code > 100 && !hangingUp && state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                        setState(pjsip_inv_state.PJSIP_INV_STATE_EARLY, reason);
                    }
                    return;
                }
                if (code >= 300) {
                    if (state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                        setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, reason);
                    }
                    return;
                }
                ack(ct.getDialog(), resp);
                if (state.swigValue() >= pjsip_inv_state.PJSIP_INV_STATE_CONNECTING.swigValue()) {
                    return;
                }
                if (hangingUp) {
                    bye();
                    setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, "Normal call clearing");
                    return;
                }
                setState(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, reason);
                if (state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
                    mediaUpdate(Endpoint.body(resp));
                }
                if (state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
                    setState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, reason);
                }
            } else if (ct == reinviteCt && code >= 200) {
                reinviteCt = null;
                Endpoint.LOCK.notifyAll();
                if (code < 300) {
                    ack(ct.getDialog(), resp);
                    localHold = pendingHold;
                    localDir = localHold ? "sendonly" : "sendrecv";
                    mediaUpdate(Endpoint.body(resp));
                }
            }
        }

        void onFailure(ClientTransaction ct, String reason) {
            if (ct == inviteCt && state.swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONNECTING.swigValue()) {
                setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, reason);
            } else if (ct == reinviteCt) {
                reinviteCt = null;
                Endpoint.LOCK.notifyAll();
            }
        }

        void onRequest(Request r, ServerTransaction st) throws Exception {
            String m = r.getMethod();
            boolean ringing = state.swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONNECTING.swigValue();
            if (m.equals(Request.CANCEL)) {
                st.sendResponse(ep.messages.createResponse(200, r));
                if (role == pjsip_role_e.PJSIP_ROLE_UAS && ringing) {
                    inviteSt.sendResponse(response(487));
                    setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, "Request Terminated");
                }
            } else if (m.equals(Request.BYE)) {
                st.sendResponse(ep.messages.createResponse(200, r));
                if (state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, "Normal call clearing");
                }
            } else if (m.equals(Request.INVITE)) {
                if (state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED || reinviteCt != null) {
                    st.sendResponse(ep.messages.createResponse(491, r));
                    return;
                }
                String o = Endpoint.body(r);
                Response resp = ep.messages.createResponse(200, r);
                resp.addHeader(ep.contact(acc.user));
                localDir = o == null ? (localHold ? "sendonly" : "sendrecv") : answerDir(Endpoint.direction(o));
                ep.setSdp(resp, localDir, id, sdpVersion++);
                st.sendResponse(resp);
                mediaUpdate(o);
            } else {
                st.sendResponse(ep.messages.createResponse(200, r));
            }
        }

        void onAck(Request r) {
            if (state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
                if (remoteDir == null) {
                    mediaUpdate(Endpoint.body(r));
                }
                if (state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
                    setState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, null);
                }
            }
        }

        void setState(pjsip_inv_state st, String reason) {
            state = st;
            if (reason != null) {
                lastReason = reason;
            }
            ep.log(4, "Call " + id + " state " + st + " (" + lastReason + ")");
            if (st == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                ep.sessions.remove(sipCallId);
                if (media != null) {
                    Endpoint.removePort(media.portId);
                }
            }
            if (call != null) {
                try {
                    call.onCallState(new OnCallStateParam());
                } catch (RuntimeException e) {
                    ep.log(1, "onCallState failed: " + e);
                }
            }
        }

        private void mediaUpdate(String remoteSdp) {
            if (remoteSdp == null) {
                return;
            }
            remoteDir = Endpoint.direction(remoteSdp);
            if (media == null) {
                media = new AudioMedia(ep.newPortId());
            }
            ep.log(4, "Call " + id + " media local " + localDir + ", remote " + remoteDir);
            if (call != null) {
                try {
                    call.onCallMediaState(new OnCallMediaStateParam());
                } catch (RuntimeException e) {
                    ep.log(1, "onCallMediaState failed: " + e);
                }
            }
        }

        private String answerDir(String offered) {
            if (localHold) {
                return offered.equals("sendrecv") || offered.equals("recvonly") ? "sendonly" : "inactive";
            }
            if (offered.equals("sendonly")) {
                return "recvonly";
            }
            if (offered.equals("recvonly")) {
                return "sendonly";
            }
            return offered.equals("inactive") ? "inactive" : "sendrecv";
        }

        private Response response(int code) throws Exception {
            Response resp = ep.messages.createResponse(code, invite);
            ((ToHeader) resp.getHeader(ToHeader.NAME)).setTag(localTag);
            return resp;
        }

        private void reject(int code) throws Exception {
            Response resp = response(code);
            inviteSt.sendResponse(resp);
            setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, resp.getReasonPhrase());
        }

        private void cancel() throws Exception {
            cancelSent = true;
            ClientTransaction ct = ep.provider.getNewClientTransaction(inviteCt.createCancel());
            ct.setApplicationData(this);
            ct.sendRequest();
        }

        private void bye() throws Exception {
            ClientTransaction ct = ep.provider.getNewClientTransaction(dialog.createRequest(Request.BYE));
            ct.setApplicationData(this);
            dialog.sendRequest(ct);
        }

        private void ack(Dialog d, Response resp) throws Exception {
            d.sendAck(d.createAck(((CSeqHeader) resp.getHeader(CSeqHeader.NAME)).getSeqNumber()));
        }
    }
}
