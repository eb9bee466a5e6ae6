/*
 * A mutable holder for one registered authenticator key, read and written only through plain
 * getters and setters with no checks. UAFService fills aaid, keyId and both keys and caches the
 * bean under keyId. Any field never set stays null.
 */
package com.gm.jolt.sampler.bean;

/**
 * A registered key as cached by the services: all values Base64.
 */
public class AuthBean {

	private String aaid;
	private String keyId;
	private String privateKey;
	private String publicKey;
	private String uvi;
	private String cert;

	public String getAaid() {
		return aaid;
	}

	public void setAaid(String aaid) {
		this.aaid = aaid;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getUvi() {
		return uvi;
	}

	public void setUvi(String uvi) {
		this.uvi = uvi;
	}

	public String getCert() {
		return cert;
	}

	public void setCert(String cert) {
		this.cert = cert;
	}
}
