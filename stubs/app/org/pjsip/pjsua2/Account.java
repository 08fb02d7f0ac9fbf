// Stands in for pjsip's pjsua2 Java API (org.pjsip.pjsua2, native underneath, served by no registry): an
// Account. create() REGISTERs at the registrar (digest auth from the credentials, realm "*" answers any realm),
// refreshes the registration before it expires and reports each answer to onRegState; an incoming INVITE
// goes to onIncomingCall, where new Call(account, prm.getCallId()) takes it over.
package org.pjsip.pjsua2;

import java.security.MessageDigest;
import java.util.Random;
import java.util.TimerTask;

import javax.sip.ClientTransaction;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class Account {
    Endpoint ep;
    String user = "";
    String idUri = "";
    private AccountConfig cfg;
    private String regCallId;
    private final String fromTag = Long.toHexString(new Random().nextLong());
    private long cseq;
    private ClientTransaction regCt;
    private int sentExpires;
    private boolean registered;
    private WWWAuthenticateHeader challenge;
    private boolean freshChallenge;
    private int nonceCount;
    private TimerTask refresh;

    public Account() {
    }

    public void create(AccountConfig cfg) throws Exception {
        synchronized (Endpoint.LOCK) {
            ep = Endpoint.current;
            if (ep == null || ep.provider == null) {
                ep = null;
                throw new Exception("Account.create: no SIP transport");
            }
            this.cfg = cfg;
            idUri = cfg.getIdUri();
            user = ((SipURI) ep.addresses.createAddress(cfg.getIdUri()).getURI()).getUser();
            ep.accounts.add(this);
            if (cfg.getRegConfig().registrarUri.length() > 0) {
                register(cfg.getRegConfig().timeoutSec);
            }
        }
    }

    public void delete() {
        synchronized (Endpoint.LOCK) {
            if (ep != null) {
                unregister();
                ep.accounts.remove(this);
                detach();
            }
        }
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    private void register(int expires) {
        try {
            Request r = ep.newRequest(Request.REGISTER, cfg.getRegConfig().registrarUri, idUri, fromTag, idUri,
                    regCallId, ++cseq);
            regCallId = Endpoint.callId(r);
            r.addHeader(ep.headers.createExpiresHeader(expires));
            if (challenge != null) {
                r.addHeader(authorization(r));
            }
            sentExpires = expires;
            regCt = ep.provider.getNewClientTransaction(r);
            regCt.setApplicationData(this);
            ep.log(4, "TX REGISTER " + idUri + " expires " + expires);
            regCt.sendRequest();
        } catch (Exception e) {
            regCt = null;
            if (expires != 0) {
                report(503, "Service Unavailable: " + e.getMessage(), 0);
            }
        }
    }

    void unregister() {
        if (refresh != null) {
            refresh.cancel();
            refresh = null;
        }
        if (registered && ep.provider != null) {
            registered = false;
            register(0);
        }
    }

    boolean isPending() {
        return regCt != null;
    }

    void detach() {
        if (refresh != null) {
            refresh.cancel();
        }
        refresh = null;
        regCt = null;
        registered = false;
        ep = null;
    }

    void onResponse(ClientTransaction ct, Response resp) {
        int code = resp.getStatusCode();
        if (ct != regCt || code < 200) {
            return;
        }
        regCt = null;
        if (code == 401 || code == 407) {
            WWWAuthenticateHeader ch = (WWWAuthenticateHeader) resp.getHeader(
                    code == 401 ? WWWAuthenticateHeader.NAME : ProxyAuthenticateHeader.NAME);
            boolean retry = ch != null && cred(ch.getRealm()) != null && (!freshChallenge || ch.isStale());
            if (retry) {
                challenge = ch;
                freshChallenge = true;
                nonceCount = 0;
                register(sentExpires);
                return;
            }
        }
        freshChallenge = false;
        if (sentExpires == 0) {
            return;
        }
        if (code / 100 != 2) {
            registered = false;
            report(code, resp.getReasonPhrase(), 0);
            return;
        }
        int expires = sentExpires;
        ContactHeader c = (ContactHeader) resp.getHeader(ContactHeader.NAME);
        ExpiresHeader eh = (ExpiresHeader) resp.getHeader(ExpiresHeader.NAME);
        if (c != null && c.getExpires() >= 0) {
            expires = c.getExpires();
        } else if (eh != null) {
            expires = eh.getExpires();
        }
        registered = true;
        scheduleRefresh(expires);
        report(code, resp.getReasonPhrase(), expires);
    }

    void onFailure(ClientTransaction ct, int code, String reason) {
        if (ct == regCt) {
            regCt = null;
            if (sentExpires != 0) {
                registered = false;
                report(code, reason, 0);
            }
        }
    }

    private void scheduleRefresh(int expires) {
        if (refresh != null) {
            refresh.cancel();
        }
        refresh = new TimerTask() {
            @Override
            public void run() {
                synchronized (Endpoint.LOCK) {
                    if (ep != null && refresh == this) {
                        register(cfg.getRegConfig().timeoutSec);
                    }
                }
            }
        };
        ep.timer.schedule(refresh, 1000L * Math.max(expires - 5, (expires + 1) / 2));
    }

    private void report(int code, String reason, int expires) {
        ep.log(4, "Registration " + idUri + ": " + code + " " + reason + ", expires " + expires);
        try {
            onRegState(new OnRegStateParam(Endpoint.code(code), reason, expires));
        } catch (RuntimeException e) {
            ep.log(1, "onRegState failed: " + e);
        }
    }

    private AuthCredInfo cred(String realm) {
        for (AuthCredInfo c : cfg.getSipConfig().getAuthCreds().items) {
            if ("*".equals(c.realm) || c.realm.equals(realm)) {
                return c;
            }
        }
        return null;
    }

    private AuthorizationHeader authorization(Request r) throws Exception {
        AuthCredInfo c = cred(challenge.getRealm());
        AuthorizationHeader a = challenge instanceof ProxyAuthenticateHeader
                ? ep.headers.createProxyAuthorizationHeader("Digest") : ep.headers.createAuthorizationHeader("Digest");
        String uri = r.getRequestURI().toString();
        // The credential's data is always hashed as a plain password and dataType is ignored,
        // while pjsip takes data type 1 as a ready-made MD5 digest of username, realm and
        // password.
        String ha1 = md5(c.username + ":" + challenge.getRealm() + ":" + c.data);
        String ha2 = md5(r.getMethod() + ":" + uri);
        a.setUsername(c.username);
        a.setRealm(challenge.getRealm());
        a.setNonce(challenge.getNonce());
        a.setURI(r.getRequestURI());
        a.setAlgorithm("MD5");
        if (challenge.getOpaque() != null) {
            a.setOpaque(challenge.getOpaque());
        }
        if (challenge.getQop() != null && challenge.getQop().contains("auth")) {
            String cnonce = Long.toHexString(new Random().nextLong());
            a.setQop("auth");
            a.setCNonce(cnonce);
            a.setNonceCount(++nonceCount);
            a.setResponse(md5(ha1 + ":" + challenge.getNonce() + ":" + String.format("%08x", nonceCount) + ":"
                    + cnonce + ":auth:" + ha2));
        } else {
            a.setResponse(md5(ha1 + ":" + challenge.getNonce() + ":" + ha2));
        }
        return a;
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(Endpoint.UTF8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
