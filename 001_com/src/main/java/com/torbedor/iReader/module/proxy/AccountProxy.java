/*
 * Exposes the account module's user identity, token and login state through the "account" binding.
 * Each call forwards to mBinder once it is bound. Until then, or after unbinding, string getters
 * return null, boolean checks return false, and logout and loadAccount do nothing.
 */
package com.torbedor.iReader.module.proxy;

import com.torbedor.iReader.module.idriver.account.IAccountBinder;

public class AccountProxy extends Proxy<IAccountBinder> implements IAccountBinder {
	public AccountProxy() {
	}

	@Override
	public String getUserID() {
		// A null here can mean either that no module is bound or that the module itself returned
		// null, so callers need a null check either way.
		return (mBinder != null) ? mBinder.getUserID() : null;
	}

	@Override
	public String getUserName() {
		return (mBinder != null) ? mBinder.getUserName() : null;
	}

	@Override
	public String getZyeid() {
		return (mBinder != null) ? mBinder.getZyeid() : null;
	}

	@Override
	public String getUserType() {
		return (mBinder != null) ? mBinder.getUserType() : null;
	}

	@Override
	public String getNickName() {
		return (mBinder != null) ? mBinder.getNickName() : null;
	}

	@Override
	public String getUserPhone() {
		return (mBinder != null) ? mBinder.getUserPhone() : null;
	}

	@Override
	public String getUserAvatar() {
		return (mBinder != null) ? mBinder.getUserAvatar() : null;
	}

	@Override
	public String getUserSSID() {
		return (mBinder != null) ? mBinder.getUserSSID() : null;
	}

	@Override
	public String getAuthInfo(String packageName) {
		return (mBinder != null) ? mBinder.getAuthInfo(packageName) : null;
	}

	@Override
	public String getAuthUID(String packageName) {
		return (mBinder != null) ? mBinder.getAuthUID(packageName) : null;
	}

	@Override
	public boolean hasToken() {
		// While unbound this is false, so any code gated on hasToken treats the user as having no
		// token.
		return (mBinder != null) ? mBinder.hasToken() : false;
	}

	@Override
	public String getRecryptString(String s) {
		// When unbound the result is null, not s, so callers cannot fall back to the input by
		// reading the return value.
		return (mBinder != null) ? mBinder.getRecryptString(s) : null;
	}
	
	@Override
	public boolean hasAccount() {
		return (mBinder != null) ? mBinder.hasAccount() : false;
	}

	@Override
	public boolean checkRealName() {
		return (mBinder != null) ? mBinder.checkRealName() : false;
	}

	@Override
	public boolean hasZyEid() {
		return (mBinder != null) ? mBinder.hasZyEid() : false;
	}

	@Override
	public boolean hasAccountFirstLoad() {
		return (mBinder != null) ? mBinder.hasAccountFirstLoad() : false;

	}

	@Override
	public void logout() {
		// A logout made while unbound is dropped rather than queued; nothing repeats it after the
		// module binds.
		if (mBinder != null) {
			mBinder.logout();
		}
	}

	@Override
	public void loadAccount() {
		if (mBinder != null) {
			mBinder.loadAccount();
		}

	}
	@Override
	public String getModuleId() {
		// This id is passed to ModuleManager.bindModule from the Proxy constructor, so it must
		// match the id under which the account module is registered.
		return "account";
	}
}
