package com.evrinix.biz.silkup.sip;

/**
 * A buddy whose presence SipObserver.notifyBuddyState reports. The app subscribes to no buddy,
 * so it carries no state.
 */
public class SipBuddy
{
}
