package com.rallanix.nanu.utils.sip;

import java.util.ArrayList;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.ContainerNode;

/**
 * One saved account: its config and its buddies' configs, read from an "accounts" array entry of
 * the pjsua2 settings file.
 */
public class SipAccountConfig {

	public AccountConfig accCfg = new AccountConfig();
	public ArrayList<BuddyConfig> buddyCfgs = new ArrayList<BuddyConfig>();

	public void readObject(ContainerNode node) throws Exception {
		ContainerNode accNode = node.readContainer("Account");
		accCfg.readObject(accNode);
		ContainerNode buddiesNode = accNode.readArray("buddies");
		buddyCfgs.clear();
		while (buddiesNode.hasUnread()) {
			BuddyConfig buddyCfg = new BuddyConfig();
			buddyCfg.readObject(buddiesNode);
			buddyCfgs.add(buddyCfg);
		}
	}
}
