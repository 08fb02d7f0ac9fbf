/*
 * Owns the pjsua2 Endpoint for the app. init creates the library, sends its logs at level 4 to
 * standard output through SipLogWriter, opens a UDP transport on port 5061, starts the library and
 * keeps the observer that SipCall uses for callbacks. addAcc creates accounts and keeps those that
 * succeed in accList. deinit destroys the library and then frees the accounts, the configs and the
 * endpoint. init must run before addAcc, getEndpoint or deinit touch the endpoint.
 */
package com.evrinix.biz.silkup.sip;

import com.evrinix.biz.silkup.ui.listener.SipObserver;

import java.util.ArrayList;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pjsip_transport_type_e;

public class SipManager
{

	/**
	 * Holds only the accounts whose create succeeded; getAccount indexes straight into it and
	 * throws for an index out of range.
	 */
	public ArrayList<SipAccount> accList;

	private Endpoint endpoint;
	private SipLogWriter logWriter;
	private EpConfig epConfig;
	private TransportConfig sipTpConfig;
	private StringVector stun_servers;
	private SipObserver observer;

	public class MSG_TYPE
	{
		public final static int FIRST_INCOMING_CALL = 1;
		public final static int CALL_STATE = 2;
		public final static int REG_STATE = 3;
		public final static int BUDDY_STATE = 4;
		public final static int SECOND_INCOMING_CALL = 5;
	}
	private final int SIP_PORT = 5061;
	private final int LOG_LEVEL = 4;

	public void init(SipObserver observer)
	{
		this.observer = observer;

		try
		{
			accList = new ArrayList<SipAccount>();
			endpoint = new Endpoint();
			epConfig = new EpConfig();
			sipTpConfig = new TransportConfig();
			endpoint.libCreate();
		} catch (Exception e)
		{
		}

		sipTpConfig.setPort(SIP_PORT);
		epConfig.getLogConfig().setLevel(LOG_LEVEL);
		epConfig.getLogConfig().setConsoleLevel(LOG_LEVEL);

		// Set log config.
		LogConfig log_cfg = epConfig.getLogConfig();
		logWriter = new SipLogWriter();
		log_cfg.setWriter(logWriter);
		// Clears the CR and newline decoration bits so each message arrives without a line ending;
		// println in SipLogWriter adds exactly one.
		log_cfg.setDecor(log_cfg.getDecor() & ~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() | pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()));

		// Set ua config.
		UaConfig ua_cfg = epConfig.getUaConfig();
		ua_cfg.setUserAgent("Pjsua2 Android " + endpoint.libVersion().getFull());

		stun_servers = new StringVector();

		// Init endpoint
		try
		{
			// If libInit fails, init returns here: the endpoint exists but has no transport and is
			// never started.
			endpoint.libInit(epConfig);
		} catch (Exception e)
		{
			return;
		}

		try
		{
			// A transport failure is only printed, and libStart below still runs.
			endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, sipTpConfig);
		} catch (Exception e)
		{
			System.out.println(e);
		}

		try
		{
			endpoint.libStart();
		} catch (Exception e)
		{
		}
	}

	public SipAccount addAcc(AccountConfig cfg)
	{
		SipAccount acc = new SipAccount(cfg);

		try
		{
			acc.create(cfg);
		} catch (Exception e)
		{
			// On failure nothing is added to accList and the caller gets null, so callers must
			// check for it.
			return null;
		}

		accList.add(acc);
		return acc;
	}

	public SipAccount getAccount(int index)
	{
		return accList.get(index);
	}

	public SipObserver getObserver()
	{
		return observer;
	}

	public void setObserver(SipObserver observer)
	{
		this.observer = observer;
	}

	public Endpoint getEndpoint()
	{
		return endpoint;
	}

	public void deinit()
	{
		Runtime.getRuntime().gc();
		try
		{
			// A null endpoint means init never ran or deinit already ran; returning here also
			// skips every delete below, so a second deinit does nothing.
			if (endpoint == null)
			{
				return;
			}
			// The library is destroyed before the Java wrappers below are released.
			endpoint.libDestroy();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		for (int i = 0; i < accList.size(); i++)
		{
			accList.get(i).delete();
		}
		accList.clear();

		logWriter.delete();
		epConfig.delete();
		sipTpConfig.delete();
		stun_servers.clear();
		stun_servers.delete();

		endpoint.delete();
		endpoint = null;

		logWriter = null;
		epConfig = null;
		sipTpConfig = null;
		stun_servers = null;
	}

	class SipLogWriter extends LogWriter
	{
		/**
		 * Called by pjsua2 for each log entry at or below the configured level.
		 */
		@Override
		public void write(LogEntry entry)
		{
			System.out.println(entry.getMsg());
		}
	}

}
